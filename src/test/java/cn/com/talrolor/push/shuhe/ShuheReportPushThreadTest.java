/*
 * Checks ShuheReportPushThread. The body carries encrypted data and a sign over serial, date,
 * plaintext and channel code. A failure answer moves the report to api_sms_arrive_again, while an
 * answer that is not JSON keeps a full batch and ends process().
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
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ShuheReportPushThreadTest extends PushTestSupport {

	@Test
	public void reportIsSignedEncryptedAndFailuresGoToTheRetryCollection() throws Exception {
		// respCode 500 is a failure, so the row must move from api_sms_arrive to the retry
		// collection.
		answer = "{\"respCode\":\"500\"}";
		sp("4101", "34", BASE + "/shuhe", "");
		report("4101", "18912340000", "2", "UNDELIV");
		start(new ShuheReportPushThread(load("4101")));
		JSONObject body = JSON.parseObject(next().body);
		String keyFactor = MD5Util.getMD5("YOUR_KMS_KEY" + body.getString("sign"));
		String data = new AES(Mode.CBC, Padding.PKCS5Padding, keyFactor.substring(0, 16).getBytes(), keyFactor.substring(16).getBytes())
				.decryptStr(body.getString("data"));
		// sign is the MD5 of transSerial, then transDate, then the decrypted data, then the
		// channel code text.
		assertEquals(MD5Util.getMD5(body.getString("transSerial") + body.getString("transDate") + data + "YOUR_CHANNEL_CODE"),
				body.getString("sign"));
		JSONObject report = JSON.parseObject(data);
		assertEquals("TELECOM", report.getString("mobileChannel"));
		assertEquals("216", report.getString("syncCode"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0 && mongo("api_sms_arrive_again").count() == 1));
	}

	@Test
	public void anAnswerThatIsNotJsonKeepsAFullBatchAndEndsTheRound() throws Exception {
		// An HTML answer cannot be parsed as JSON.
		answer = "<html>error</html>";
		sp("4102", "34", BASE + "/shuhe", "");
		List<DBObject> batch = new ArrayList<DBObject>();
		for (int i = 0; i < 1000; i++) {
			batch.add(new BasicDBObject("SPID", "4102").append("MDN", "18912340000").append("RESULT", "0").append("TASKID", "T" + i));
		}
		mongo("api_sms_arrive").insert(batch);
		ShuheReportPushThread push = new ShuheReportPushThread(load("4102"));
		// process() is called directly and must return within 60 seconds, so a full batch with a
		// bad answer ends the round instead of looping.
		assertTrue(returnsWithin(60, () -> {
			push.process();
			return null;
		}));
		assertEquals(1000, mongo("api_sms_arrive").count());
	}
}
