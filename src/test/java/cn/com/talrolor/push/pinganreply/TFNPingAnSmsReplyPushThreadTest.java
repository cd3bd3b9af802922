/*
 * Checks that TFNPingAnSmsReplyPushThread posts a reply for spId 6001. The Clientid header comes
 * from the account, the saltId from a salt stored in Redis, and deliverList is encrypted with a
 * key derived from salt and secret. After the code 0 answer, the reply record's status becomes 1.
 */
package cn.com.talrolor.push.pinganreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.JedisUtil;

import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class TFNPingAnSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void replyIsEncryptedSignedPostedAndMarked() throws Exception {
		answer = "{\"code\":\"0\"}";
		JedisUtil.lpush("p_a_account", "{\"spId\":\"6001\",\"clientId\":\"cid\",\"clientSecret\":\"sec\"}");
		// The salt is stored per spId, with expireMiles set ten minutes (600000 ms) past now so
		// the thread treats it as still valid.
		JedisUtil.set("pingan_salt_redis_key_6001",
				"{\"saltId\":\"S1\",\"saltKey\":\"salt\",\"expireMiles\":" + (System.currentTimeMillis() + 600000) + "}");
		sp("6001", "12", "", BASE + "/pingan/reply");
		int id = reply("6001", "13800138000", "hi");
		start(new TFNPingAnSmsReplyPushThread(load("6001")));
		Request request = next();
		assertEquals("cid", request.header("Clientid"));
		JSONObject body = JSON.parseObject(request.body);
		assertEquals("S1", body.getString("saltId"));
		// deliverList is AES/ECB/PKCS7 under the SHA-256 of saltKey followed by the client secret,
		// salt + sec.
		String deliverList = new SymmetricCrypto("AES/ECB/PKCS7Padding", DigestUtil.sha256("saltsec"))
				.decryptStr(body.getString("deliverList"));
		assertEquals("hi", JSON.parseArray(deliverList).getJSONObject(0).getString("smsContent"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
