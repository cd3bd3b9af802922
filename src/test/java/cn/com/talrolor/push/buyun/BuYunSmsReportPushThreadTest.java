/*
 * Tests BuYunSmsReportPushThread: reports from api_sms_arrive are posted in form field report as
 * "taskid,arrive time,mdn,desc" entries, each ended by "||", together with the receiver and
 * password from the settings. Sent reports are deleted. A document that cannot be read as a report
 * is neither sent nor deleted, and an "error" answer keeps every report.
 */
package cn.com.talrolor.push.buyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.mongodb.BasicDBObject;

import org.junit.Test;

public class BuYunSmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsReportFieldsAndDeletesThem() throws Exception {
		sp("2201", "1", BASE + "/buyun", "");
		sql("update sms_api_setting set PUSH_RECEIVER='rcv',PUSH_PSWD='pw' where SP_ID='2201'");
		report("2201", "13800138000", "0", "DELIVRD");
		start(new BuYunSmsReportPushThread(load("2201")));
		Request request = next();
		assertEquals("rcv", request.form("receiver"));
		assertEquals("pw", request.form("pswd"));
		assertEquals("T1,20261217120000,13800138000,DELIVRD||", request.form("report"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void aReportThatCannotBeReadIsNotDeletedWithTheRest() throws Exception {
		sp("2202", "1", BASE + "/buyun", "");
		// MDN is stored as a long and the other fields are missing; this document is expected to
		// be skipped and left in the collection.
		mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "2202").append("MDN", 13800138001L));
		report("2202", "13800138000", "0", "DELIVRD");
		start(new BuYunSmsReportPushThread(load("2202")));
		// Only the readable report appears in the posted line.
		assertEquals("T1,20261217120000,13800138000,DELIVRD||", next().form("report"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 1));
		// The remaining document is the long-MDN one, so only the sent report was deleted.
		assertEquals(13800138001L, mongo("api_sms_arrive").findOne().get("MDN"));
	}

	@Test
	public void anErrorAnswerKeepsTheReports() throws Exception {
		// The default "success" is accepted; "error" is not.
		answer = "error";
		sp("2203", "1", BASE + "/buyun", "");
		report("2203", "13800138000", "0", "DELIVRD");
		start(new BuYunSmsReportPushThread(load("2203")));
		next();
		Thread.sleep(500);
		assertEquals(1, mongo("api_sms_arrive").count());
	}
}
