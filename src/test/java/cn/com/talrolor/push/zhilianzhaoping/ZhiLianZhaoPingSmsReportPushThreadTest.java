package cn.com.talrolor.push.zhilianzhaoping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
		assertEquals("1", report.getString("totalNum"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}
}
