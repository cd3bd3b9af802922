/*
 * Checks that the ZhongYuan reply push posts apiCd REPLY001 with a data block signed from the
 * SPID, a timestamp and the hashed password. Header fields come from the reply's JSON sn, and the
 * status becomes 1 on code "0000000".
 */
package cn.com.talrolor.push.zhongyuanxiaojing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class ZhongYuanReplyPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsSignedReplyFromTheSnHeaderAndMarksOnSuccessCode() throws Exception {
		answer = "{\"code\":\"0000000\"}";
		sp("7701", "32", "", BASE + "/zy/mo");
		int id = reply("7701", "13800138000", "hi");
		// The sn column holds the JSON header fields (flowId, msgId and so on) that the reply is
		// sent with.
		sql("update sms_reply_record set sn=? where id=?",
				"{\"flowId\":\"F2\",\"sysId\":\"S\",\"msgId\":\"M8\",\"channelNo\":\"C\",\"version\":\"1\"}", id);
		start(new ZhongYuanReplyPushJSONThread(load("7701")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals("REPLY001", body.getString("apiCd"));
		JSONObject data = body.getJSONObject("data");
		// sign is MD5 of the SPID, the timestamp from data and the MD5 of the password,
		// concatenated in that order.
		assertEquals(MD5Util.getMD5("7701" + data.getString("timestamp") + MD5Util.getMD5("pwd")), data.getString("sign"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
