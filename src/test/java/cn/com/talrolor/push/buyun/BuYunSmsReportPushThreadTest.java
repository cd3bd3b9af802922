package cn.com.talrolor.push.buyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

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
}
