/*
 * Checks ShuheReplyPushThread. It posts a reply whose data field is AES-encrypted with a key
 * derived from the body's own sign, and marks the record status 1 when respCode is 200.
 */
package cn.com.talrolor.push.shuhe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.AES;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class ShuheReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsEncryptedReplyAndMarksOnRespCode200() throws Exception {
		answer = "{\"respCode\":\"200\"}";
		sp("7901", "34", "", BASE + "/shuhe/mo");
		int id = reply("7901", "13800138000", "hi");
		start(new ShuheReplyPushThread(load("7901")));
		JSONObject body = JSON.parseObject(next().body);
		// The key factor is the MD5 of the KMS key text followed by sign. Its first 16 characters
		// are the AES key and the rest the CBC IV.
		String keyFactor = MD5Util.getMD5("YOUR_KMS_KEY" + body.getString("sign"));
		JSONObject reply = JSON.parseObject(new AES(Mode.CBC, Padding.PKCS5Padding, keyFactor.substring(0, 16).getBytes(),
				keyFactor.substring(16).getBytes()).decryptStr(body.getString("data")));
		assertEquals("hi", reply.getString("content"));
		assertEquals("10690001", reply.getString("extNo"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
