/*
 * Checks the Weilai report push. Pending reports are posted in one form field, and they are
 * deleted only when the answer is not the error text.
 */
package cn.com.talrolor.push.weilaiwuxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import org.junit.Test;

public class WeilaiSmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsCaretSeparatedRecordsAndDeletesThem() throws Exception {
		sp("2401", "3", BASE + "/weilai", "");
		report("2401", "13800138000", "0", "DELIVRD");
		start(new WeilaiSmsReportPushThread(load("2401")));
		// Each record is TASKID, MDN, DESC, arrival time and SN joined by commas and closed by a
		// caret, as this single-report string shows.
		assertEquals("T1,13800138000,DELIVRD,20261217120000,SN1^", next().form("report"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void anErrorAnswerKeepsTheReports() throws Exception {
		answer = "error";
		sp("2402", "3", BASE + "/weilai", "");
		report("2402", "13800138000", "0", "DELIVRD");
		start(new WeilaiSmsReportPushThread(load("2402")));
		next();
		// A fixed wait replaces polling, because when the reports are kept nothing changes that
		// could be waited on.
		Thread.sleep(500);
		assertEquals(1, mongo("api_sms_arrive").count());
	}
}
