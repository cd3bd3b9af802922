package cn.com.talrolor.push.caixiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class CaixiuSmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsJsonArrayAndDeletesTheReports() throws Exception {
		sp("2301", "2", BASE + "/caixiu", "");
		report("2301", "13800138000", "0", "DELIVRD");
		start(new CaixiuSmsReportPushThread(load("2301")));
		JSONObject report = JSON.parseArray(next().body).getJSONObject(0);
		assertEquals("SN1", report.getString("messageid"));
		assertEquals("成功", report.getString("msg"));
		assertEquals("13800138000", report.getString("mobile"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}
}
