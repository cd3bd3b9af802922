/*
 * Checks SmsReportPushJSONThread. It posts reports as a JSON reports array with status, send time,
 * report time and sn, and deletes them on success. A report missing its times is moved to
 * api_sms_arrive_again instead of being sent, and a rejected batch stays in api_sms_arrive.
 */
package cn.com.talrolor.push.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.junit.Test;

public class SmsReportPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsJsonReportsAndDeletesThem() throws Exception {
		sp("2601", "7", BASE + "/json", "");
		report("2601", "13800138000", "0", "DELIVRD");
		start(new SmsReportPushJSONThread(load("2601")));
		// sendtime and report_time are formatted from the stored times with dashes, spaces and
		// colons.
		JSONObject report = JSON.parseObject(next().body).getJSONArray("reports").getJSONObject(0);
		assertEquals("DELIVRD", report.getString("stat"));
		assertEquals("2026-12-17 11:59:59", report.getString("sendtime"));
		assertEquals("2026-12-17 12:00:00", report.getString("report_time"));
		assertEquals("SN1", report.getString("sn"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void movesAsideAReportWithoutTimesAndKeepsARejectedFullBatch() throws Exception {
		answer = "{\"result\":1,\"msg\":\"unsuccessful, error 10\"}";
		sp("2602", "7", BASE + "/json", "");
		// push_limit 1 makes each batch a single report, so one rejected report is already a full
		// batch.
		sql("update sms_api_setting set push_limit='1' where SP_ID='2602'");
		// This row has no time fields, so it cannot be sent.
		mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "2602").append("MDN", "13800138001").append("RESULT", "0"));
		report("2602", "13800138000", "0", "DELIVRD");
		start(new SmsReportPushJSONThread(load("2602")));
		JSONObject report = JSON.parseObject(next().body).getJSONArray("reports").getJSONObject(0);
		assertEquals("13800138000", report.getString("mobile"));
		// No second request within a second: a rejected full batch ends the round instead of
		// retrying at once.
		assertNull(nextWithin(1));
		assertEquals("13800138000", mongo("api_sms_arrive").findOne().get("MDN"));
		// The rejected report stays in the main collection, while the one without times has been
		// moved to the retry collection.
		assertEquals("13800138001", mongo("api_sms_arrive_again").findOne().get("MDN"));
	}
}
