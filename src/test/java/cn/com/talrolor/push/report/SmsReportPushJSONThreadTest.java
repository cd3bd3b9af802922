package cn.com.talrolor.push.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class SmsReportPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsJsonReportsAndDeletesThem() throws Exception {
		sp("2601", "7", BASE + "/json", "");
		report("2601", "13800138000", "0", "DELIVRD");
		start(new SmsReportPushJSONThread(load("2601")));
		JSONObject report = JSON.parseObject(next().body).getJSONArray("reports").getJSONObject(0);
		assertEquals("DELIVRD", report.getString("stat"));
		assertEquals("2026-12-17 11:59:59", report.getString("sendtime"));
		assertEquals("2026-12-17 12:00:00", report.getString("report_time"));
		assertEquals("SN1", report.getString("sn"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}
}
