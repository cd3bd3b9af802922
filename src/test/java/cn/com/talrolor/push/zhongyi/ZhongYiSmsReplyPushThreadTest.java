/*
 * Checks that the ZhongYi reply push places a voice-notify call. The URL carries a sig computed
 * from the account sid, the token and the timestamp found in the Authorization header. The reply's
 * status becomes 1 on respCode "00000".
 */
package cn.com.talrolor.push.zhongyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import com.alibaba.fastjson.JSON;

import java.util.Base64;

import org.junit.Test;

public class ZhongYiSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void callsTheVoiceNotifyWithItsSignatureAndMarksOnSuccessCode() throws Exception {
		answer = "{\"respCode\":\"00000\"}";
		sp("5801", "14", "", BASE + "/zy");
		int id = reply("5801", "13800138000", "hi");
		start(new ZhongYiSmsReplyPushThread(load("5801")));
		Request request = next();
		// Authorization is Base64 of two values joined by a colon; the part after the colon is the
		// timestamp the sig was made with.
		String timestamp = new String(Base64.getDecoder().decode(request.header("Authorization"))).split(":")[1];
		// sig is the upper-case MD5 of the account sid, the token and that timestamp concatenated.
		assertEquals("/zy/2017-06-30/Accounts/YOUR_ACCOUNT_SID/Calls/voiceNotify?sig="
				+ MD5Util.getMD5("YOUR_ACCOUNT_SID" + "YOUR_TOKEN" + timestamp).toUpperCase(), request.path);
		// callee is the mobile followed by a semicolon.
		assertEquals("13800138000;", JSON.parseObject(request.body).getJSONObject("voiceNotify").getString("callee"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
