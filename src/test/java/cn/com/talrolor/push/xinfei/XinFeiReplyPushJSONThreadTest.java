/*
 * Checks that the XinFei reply push sends AES-encrypted replies in bizContent and sets the reply's
 * status to 1 only after a correctly signed answer whose decrypted result is ok.
 */
package cn.com.talrolor.push.xinfei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class XinFeiReplyPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsEncryptedRepliesAndMarksOnASignedOk() throws Exception {
		Map<String, String> answerFields = new HashMap<String, String>();
		answerFields.put("channel", "xinfei");
		// The fake answer is encrypted and signed with the same key as the account, because the
		// thread accepts only a signed answer that decrypts to ok.
		answerFields.put("bizContent", XinFeiUtil.encrypt("{\"result\":\"ok\"}", "xinfei0123456789"));
		answer = "{\"channel\":\"xinfei\",\"bizContent\":\"" + answerFields.get("bizContent") + "\",\"sign\":\""
				+ XinFeiUtil.generateSign(answerFields, "xinfei0123456789") + "\"}";
		sp("6801", "22", "", BASE + "/xinfei/reply");
		int id = reply("6801", "13800138000", "hi");
		start(new XinFeiReplyPushJSONThread(load("6801")));
		JSONObject body = JSON.parseObject(next().body);
		// The request's bizContent is decrypted with the account key to find the reply text inside
		// it.
		String plain = SecureUtil.aes("xinfei0123456789".getBytes()).decryptStr(body.getString("bizContent"));
		assertTrue(plain, plain.contains("\"reply\":\"hi\""));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
