package cn.com.talrolor.push.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import org.junit.Test;

public class SmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsReportsAsFormAndDeletesThem() throws Exception {
		sp("2001", "0", BASE + "/report", "");
		report("2001", "13800138000", "0", "DELIVRD");
		start(new SmsReportPushThread(load("2001")));
		Request request = next();
		assertEquals("/report", request.path);
		assertEquals("T1,13800138000,0,DELIVRD,SN1,20261217120000;", request.form("reports"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void keepsReportsWhenTheAnswerIsNotAnAcknowledgement() throws Exception {
		answer = "error";
		sp("2002", "0", BASE + "/report", "");
		report("2002", "13800138000", "2", "UNDELIV");
		start(new SmsReportPushThread(load("2002")));
		next();
		Thread.sleep(500);
		assertEquals(1, mongo("api_sms_arrive").count());
	}

	@Test
	public void blankReportUrlPostsNothing() throws Exception {
		sp("2003", "0", "", "");
		report("2003", "13800138000", "0", "DELIVRD");
		start(new SmsReportPushThread(load("2003")));
		assertNull(nextWithin(3));
	}

	@Test
	public void emptyStorePostsNothing() throws Exception {
		sp("2004", "0", BASE + "/report", "");
		start(new SmsReportPushThread(load("2004")));
		assertNull(nextWithin(3));
	}
}
