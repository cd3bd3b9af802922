/*
 * Covers three Lingyang pushers. LingyangReportPushThread sends an undelivered report as JSON with
 * state 2 and its error code, then deletes it. LingyangMmsV2ReportPushThread ends a round on a
 * rejected full batch and keeps the rows. LingyangReplyPushThread posts a reply with mobile and
 * service code and marks status 1.
 */
package cn.com.talrolor.push.lingyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.lingyangMmsV2.LingyangMmsV2ReportPushThread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class LingyangPushTest extends PushTestSupport {

	@Test
	public void reportIsPostedAsJsonAndDeleted() throws Exception {
		sp("5001", "29", BASE + "/ly/report", "");
		// Result 1 with UNDELIV is expected as state 2, with the UNDELIV text passed through as
		// errorCode.
		report("5001", "13800138000", "1", "UNDELIV");
		start(new LingyangReportPushThread(load("5001")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals("SN1", body.getString("submitSequenceNumber"));
		assertEquals(2, body.getIntValue("state"));
		assertEquals("UNDELIV", body.getString("errorCode"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void rejectedReportsStayAndTheRoundEnds() throws Exception {
		// A result of "10" is a rejection, so none of the 50 rows may be deleted.
		answer = "{\"result\":\"10\",\"msg\":\"error\"}";
		sp("5003", "30", BASE + "/ly/report", "");
		for (int i = 0; i < 50; i++) {
			report("5003", "13800138000", "0", "DELIVRD");
		}
		// process runs on the test thread; returnsWithin fails the test if it does not come back
		// within 20 seconds, which is what a round that kept refetching the rejected rows would
		// do.
		LingyangMmsV2ReportPushThread push = new LingyangMmsV2ReportPushThread(load("5003"));
		assertTrue(returnsWithin(20, () -> {
			push.process();
			return null;
		}));
		assertEquals(50, mongo("api_sms_arrive").count());
	}

	@Test
	public void replyIsPostedAndMarked() throws Exception {
		sp("5002", "29", "", BASE + "/ly/reply");
		int id = reply("5002", "13800138000", "ok");
		start(new LingyangReplyPushThread(load("5002")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals("13800138000", body.getString("mobile"));
		assertEquals("10690001", body.getString("serviceCode"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
