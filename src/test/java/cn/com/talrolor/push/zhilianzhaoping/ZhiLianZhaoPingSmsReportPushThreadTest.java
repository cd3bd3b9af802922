/*
 * Checks the ZhiLian report push. Reports are posted with the login name and a total count and
 * deleted on code "0". A report with no arrival time is moved to api_sms_arrive_again, while the
 * next one is still sent.
 */
package cn.com.talrolor.push.zhilianzhaoping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.junit.Test;

public class ZhiLianZhaoPingSmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsReportsWithLoginNameAndDeletesOnCodeZero() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("3201", "20", BASE + "/zl", "");
		report("3201", "13800138000", "0", "DELIVRD");
		start(new ZhiLianZhaoPingSmsReportPushThread(load("3201")));
		JSONObject report = JSON.parseObject(next().body).getJSONArray("reports").getJSONObject(0);
		assertEquals("user", report.getString("LoginName"));
		// totalNum counts the reports in the post, so one report gives 1.
		assertEquals("1", report.getString("totalNum"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void aReportWithoutArrivalTimeIsMovedAsideAndTheNextIsSent() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("3202", "20", BASE + "/zl", "");
		// This report has no ARRIVE_TIME, DESC or TASKID. It must be set aside rather than block
		// the complete report inserted after it.
		mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "3202").append("MDN", "13800138001").append("RESULT", "0"));
		report("3202", "13800138000", "0", "DELIVRD");
		start(new ZhiLianZhaoPingSmsReportPushThread(load("3202")));
		assertEquals("13800138000", JSON.parseObject(next().body).getJSONArray("reports").getJSONObject(0).getString("mobile"));
		assertEquals("13800138001", mongo("api_sms_arrive_again").findOne().get("MDN"));
	}
}
