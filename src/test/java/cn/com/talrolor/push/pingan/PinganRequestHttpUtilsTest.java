package cn.com.talrolor.push.pingan;

import static org.junit.Assert.assertEquals;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.JedisUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class PinganRequestHttpUtilsTest extends PushTestSupport {

	@Test
	public void tryOutMainPostsSignedRequestToTheConfiguredAddress() throws Exception {
		JedisUtil.lpush("p_a_account", "{\"spId\":\"1001\",\"clientId\":\"cid\",\"clientSecret\":\"sec\"}");
		PinganRequestHttpUtils.main(new String[0]);
		Request request = next();
		assertEquals("/sms/v1/msg/send", request.path);
		assertEquals(DigestUtils.sha256Hex("cid" + "sec" + request.header("Timestamp") + request.header("Nonce")), request.header("Sign"));
	}
}
