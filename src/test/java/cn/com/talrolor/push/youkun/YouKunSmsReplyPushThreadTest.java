/*
 * Checks that the YouKun reply push posts a data array with the mobile AES-encrypted as pid and
 * the message in plain text, and sets the reply's status to 1 when the answer is exactly 1.
 */
package cn.com.talrolor.push.youkun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class YouKunSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsEncryptedPidAndMarksOnAnswerOne() throws Exception {
		answer = "1";
		sp("5501", "4", "", BASE + "/youkun/reply");
		int id = reply("5501", "13800138000", "hi");
		start(new YouKunSmsReplyPushThread(load("5501")));
		JSONObject data = JSON.parseObject(next().body).getJSONArray("data").getJSONObject(0);
		// pid is the sender's mobile encrypted with the account's 16-byte key, so decrypting it
		// must give the mobile back.
		assertEquals("13800138000", SecureUtil.aes("youkun0123456789".getBytes()).decryptStr(data.getString("pid")));
		assertEquals("hi", data.getString("msg"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
