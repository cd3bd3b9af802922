/*
 * Tests two report pushers. The batch API thread posts reports from batch_api_sms_arrive as a form
 * with receiver and password, and marks sent rows by setting STAT to 1. The ZT thread posts a
 * signed GatewayStatus body from api_sms_arrive and deletes the rows once the answer has
 * StatusCode 200. Failure answers leave every row as it was, and a row that cannot be sent stays
 * behind while the rest go out.
 */
package cn.com.talrolor.push.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BatchAndZTReportPushTest extends PushTestSupport {

	static {
		// the batch thread's info lines show what it writes to the log
		System.setProperty("org.slf4j.simpleLogger.log.cn.com.talrolor.push.report.BatchApiReportPushThread", "info");
	}

	@Test
	public void batchApiPostsJsonReportsWithReceiverAndMarksThemReturned() throws Exception {
		sp("2101", "0", BASE + "/batch", "");
		// The flag and credentials are written before the thread is loaded; receiver and password
		// end up in the form fields.
		sql("update sms_api_setting set batch_api_sms='1',PUSH_RECEIVER='rcv',PUSH_PSWD='pw' where SP_ID='2101'");
		mongo("batch_api_sms_arrive").insert(new BasicDBObject("SPID", "2101").append("STAT", "0").append("MDN", "13800138000")
				.append("RESULT", "0").append("TASKID", "T9").append("SN", "B1").append("DESC", "DELIVRD").append("ARRIVE_TIME", "20261217120000"));
		start(new BatchApiReportPushThread(load("2101")));
		Request request = next();
		assertEquals("rcv", request.form("receiver"));
		assertEquals("pw", request.form("password"));
		JSONObject reports = JSON.parseObject(request.form("reports"));
		assertEquals("B1", reports.getJSONArray("data").getJSONObject(0).getString("sn"));
		// Success flips STAT from 0 to 1 instead of deleting the row.
		assertTrue(eventually(() -> "1".equals(mongo("batch_api_sms_arrive").findOne().get("STAT"))));
	}

	@Test
	public void batchApiMarksOnlyPostedReportsAndLogsNoPassword() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// System.err is captured because the info lines enabled above go there. The finally block
		// restores it even if an assertion fails.
		System.setErr(new PrintStream(log, true));
		try {
			sp("2104", "0", BASE + "/batch", "");
			sql("update sms_api_setting set batch_api_sms='1',PUSH_RECEIVER='rcv',PUSH_PSWD='secret-2104' where SP_ID='2104'");
			// This row stores MDN as a number and has no other report fields. It must not be
			// posted and must keep STAT 0.
			mongo("batch_api_sms_arrive").insert(new BasicDBObject("SPID", "2104").append("STAT", "0").append("MDN", 13800138001L));
			mongo("batch_api_sms_arrive").insert(new BasicDBObject("SPID", "2104").append("STAT", "0").append("MDN", "13800138000")
					.append("RESULT", "0").append("TASKID", "T9").append("SN", "B1").append("DESC", "DELIVRD"));
			start(new BatchApiReportPushThread(load("2104")));
			assertEquals(1, JSON.parseObject(next().form("reports")).getJSONArray("data").size());
			assertTrue(eventually(() -> "1".equals(mongo("batch_api_sms_arrive").findOne(new BasicDBObject("SN", "B1")).get("STAT"))));
			assertEquals("0", mongo("batch_api_sms_arrive").findOne(new BasicDBObject("MDN", 13800138001L)).get("STAT"));
			// The log must name the update step, but the password value must never appear in it.
			assertTrue(log.toString().contains("updateReportMongo"));
			assertFalse(log.toString().contains("secret-2104"));
		} finally {
			System.setErr(err);
		}
	}

	@Test
	public void batchApiLeavesReportsUnmarkedWhenTheAnswerIsAnError() throws Exception {
		// A plain text answer counts as an error, so no row may be marked.
		answer = "unsuccessful";
		sp("2105", "0", BASE + "/batch", "");
		sql("update sms_api_setting set batch_api_sms='1' where SP_ID='2105'");
		mongo("batch_api_sms_arrive").insert(new BasicDBObject("SPID", "2105").append("STAT", "0").append("MDN", "13800138000").append("SN", "B2"));
		start(new BatchApiReportPushThread(load("2105")));
		next();
		Thread.sleep(500);
		assertEquals("0", mongo("batch_api_sms_arrive").findOne().get("STAT"));
	}

	@Test
	public void ztPostsSignedGatewayStatusAndDeletesOnStatus200() throws Exception {
		answer = "{\"Status\":true,\"StatusCode\":200}";
		sp("2102", "0", BASE + "/zt", "");
		sql("update sms_api_setting set zt_ms='1' where SP_ID='2102'");
		report("2102", "13800138000", "2", "UNDELIV");
		start(new ZTReportPushThread(load("2102")));
		JSONObject body = JSON.parseObject(next().body);
		// AppSign is the MD5 of the fixed app fields joined by @, then AppTimeStamp, then the
		// gateway suffix.
		String sign = MD5Util.getMD5("zt_app@zt_key@zt_notice@" + body.getString("AppTimeStamp") + "@ZTO.ApiGateway");
		assertEquals(sign, body.getString("AppSign"));
		JSONObject status = body.getJSONObject("Data").getJSONArray("GatewayStatus").getJSONObject(0);
		// Status joins RESULT and DESC, so 2 and UNDELIV give 2UNDELIV.
		assertEquals("2UNDELIV", status.getString("Status"));
		assertEquals("2026-12-17 12:00:00", status.getString("ReptAt"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void ztKeepsAReportItCouldNotSendWhenTheRestAreAccepted() throws Exception {
		answer = "{\"Status\":true,\"StatusCode\":200}";
		sp("2106", "0", BASE + "/zt", "");
		// An ARRIVE_TIME of bad cannot be turned into a report time, so this row is left out of
		// the post.
		mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "2106").append("MDN", "13800138001").append("RESULT", "0").append("ARRIVE_TIME", "bad"));
		report("2106", "13800138000", "0", "DELIVRD");
		start(new ZTReportPushThread(load("2106")));
		assertEquals(1, JSON.parseObject(next().body).getJSONObject("Data").getJSONArray("GatewayStatus").size());
		// Only the posted row is deleted, leaving one. The pause then makes sure no later round
		// removes the unsent row, which must be the bad one.
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 1));
		Thread.sleep(300);
		assertEquals("13800138001", mongo("api_sms_arrive").findOne().get("MDN"));
	}

	@Test
	public void ztKeepsReportsWithoutStatus200() throws Exception {
		// Status false with code 500 is not accepted, so the report stays.
		answer = "{\"Status\":false,\"StatusCode\":500}";
		sp("2103", "0", BASE + "/zt", "");
		report("2103", "13800138000", "0", "DELIVRD");
		start(new ZTReportPushThread(load("2103")));
		next();
		Thread.sleep(500);
		assertEquals(1, mongo("api_sms_arrive").count());
	}
}
