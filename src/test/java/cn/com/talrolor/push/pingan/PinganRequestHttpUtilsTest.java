/*
 * Calls PinganRequestHttpUtils.main and checks that it posts to the send path with a Sign header.
 * The signature is built from the only account in p_a_account plus the Timestamp and Nonce headers
 * of the same request.
 */
package cn.com.talrolor.push.pingan;

import static org.junit.Assert.assertEquals;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.SystemMessage;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class PinganRequestHttpUtilsTest extends PushTestSupport {

	@Test
	public void tryOutMainPostsSignedRequestToTheConfiguredAddress() throws Exception {
		// Deletes the account list through a direct Jedis connection so that main can see only the
		// account pushed below.
		try (Jedis jedis = new Jedis(SystemMessage.getString("redis_host"), SystemMessage.getInteger("redis_port", 6379))) {
			jedis.del("p_a_account");
		}
		JedisUtil.lpush("p_a_account", "{\"spId\":\"1001\",\"clientId\":\"cid\",\"clientSecret\":\"sec\"}");
		PinganRequestHttpUtils.main(new String[0]);
		Request request = next();
		assertEquals("/sms/v1/msg/send", request.path);
		// Sign is the SHA-256 hex of clientId, then secret, then the Timestamp header, then the
		// Nonce header, e.g. cid + sec + timestamp + nonce.
		assertEquals(DigestUtils.sha256Hex("cid" + "sec" + request.header("Timestamp") + request.header("Nonce")), request.header("Sign"));
	}
}
