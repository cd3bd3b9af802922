/*
 * Checks VoiceReportPushJSONThread. It posts voice reports as a JSON reports array and deletes
 * them on success. A report without a send time goes to api_sms_arrive_again, and rejected reports
 * stay in api_sms_arrive.
 */
package cn.com.talrolor.push.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.junit.Test;

public class VoiceReportPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsVoiceReportsAndDeletesThem() throws Exception {
		sp("2801", "11", BASE + "/voice", "");
		report("2801", "13800138000", "0", "DELIVRD");
		start(new VoiceReportPushJSONThread(load("2801")));
		JSONObject report = JSON.parseObject(next().body).getJSONArray("reports").getJSONObject(0);
		assertEquals("13800138000", report.getString("mobile"));
		assertEquals("2026-12-17 11:59:59", report.getString("sendTime"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void keepsRejectedReportsAndMovesAsideOneWithoutSendTime() throws Exception {
		answer = "{\"result\":1,\"msg\":\"unsuccessful, error 10\"}";
		sp("2802", "11", BASE + "/voice", "");
		// This row has no send time, so it is moved aside instead of being posted.
		mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "2802").append("MDN", "13800138001").append("RESULT", "0"));
		report("2802", "13800138000", "0", "DELIVRD");
		start(new VoiceReportPushJSONThread(load("2802")));
		// Only the complete report is posted. The error answer keeps it in api_sms_arrive, checked
		// after a pause.
		assertEquals(1, JSON.parseObject(next().body).getJSONArray("reports").size());
		Thread.sleep(500);
		assertEquals("13800138000", mongo("api_sms_arrive").findOne().get("MDN"));
		assertEquals("13800138001", mongo("api_sms_arrive_again").findOne().get("MDN"));
	}
}
