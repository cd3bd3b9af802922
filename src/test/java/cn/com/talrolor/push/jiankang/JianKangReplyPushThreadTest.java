/*
 * Checks that JianKangReplyPushThread posts replies as a JSON report array signed with MD5 of
 * "pwd" plus the array text. Each mobile is AES-encrypted under the SP's token, and the reply row
 * gets status 1 when the answer is SUCCESS.
 */
package cn.com.talrolor.push.jiankang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class JianKangReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsSignedRepliesAndMarksOnSuccess() throws Exception {
		answer = "SUCCESS";
		sp("7801", "33", "", BASE + "/jk/mo");
		// The token is set to a 16-byte string because the pushing thread uses it as the AES key
		// for the mobile, and decrypt below uses the same bytes.
		sql("update sms_sp_user_info set token='jiankang01234567' where SP_ID='7801'");
		int id = reply("7801", "13800138000", "hi");
		start(new JianKangReplyPushThread(load("7801")));
		JSONObject body = JSON.parseObject(next().body);
		// The sign is recomputed from the report string exactly as sent, so any re-serialisation
		// would break the match.
		assertEquals(MD5Util.getMD5("pwd" + body.getString("report")), body.getString("sign"));
		JSONObject reply = JSON.parseArray(body.getString("report")).getJSONObject(0);
		assertEquals("13800138000", JianKangReplyPushThreadTest.decrypt(reply.getString("mobile")));
		assertEquals(100L, reply.getLongValue("sendId"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	/**
	 * Mirrors the thread's encryption with the token written above; a different key would make
	 * decryptStr fail instead of returning the number.
	 */
	private static String decrypt(String text) {
		return cn.hutool.crypto.SecureUtil.aes("jiankang01234567".getBytes()).decryptStr(text);
	}
}
