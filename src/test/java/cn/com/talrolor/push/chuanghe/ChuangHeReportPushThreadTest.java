package cn.com.talrolor.push.chuanghe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import org.junit.Test;

public class ChuangHeReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsPipeSeparatedReportAndDeletesIt() throws Exception {
		sp("3601", "28", BASE + "/ch", "");
		report("3601", "13800138000", "0", "DELIVRD");
		start(new ChuangHeReportPushThread(load("3601")));
		assertTrue(next().form("report").startsWith("13800138000|DELIVRD|SN1|10690001|2026-12-17 12:00:00"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}
}
