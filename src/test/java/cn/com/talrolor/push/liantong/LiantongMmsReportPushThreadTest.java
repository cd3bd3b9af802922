/*
 * Checks LiantongMmsReportPushThread. A delivered report goes out with its sequence number as
 * transId and state 80 and is deleted after a 0000 answer. A round over a full batch that is
 * rejected returns instead of fetching the same rows again.
 */
package cn.com.talrolor.push.liantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class LiantongMmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsStateAndDeletesOnCode0000() throws Exception {
		answer = "{\"code\":\"0000\"}";
		sp("4201", "35", BASE + "/lt", "");
		report("4201", "13800138000", "0", "DELIVRD");
		start(new LiantongMmsReportPushThread(load("4201")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals("SN1", body.getString("transId"));
		assertEquals(80, body.getIntValue("state"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void aRoundEndsWhenAFullBatchIsRejected() throws Exception {
		answer = "{\"code\":\"9999\"}";
		sp("4202", "35", BASE + "/lt", "");
		// If a rejected full batch made process fetch again, the same fifty undeleted rows would
		// come back every time and the call would not return.
		for (int i = 0; i < 50; i++) {
			report("4202", "13800138000", "0", "DELIVRD");
		}
		LiantongMmsReportPushThread push = new LiantongMmsReportPushThread(load("4202"));
		// process runs on the test thread, so returnsWithin can show the round ends within 20
		// seconds.
		assertTrue(returnsWithin(20, () -> {
			push.process();
			return null;
		}));
		// A 9999 answer deletes nothing, so all 50 rows remain.
		assertEquals(50, mongo("api_sms_arrive").count());
	}
}
