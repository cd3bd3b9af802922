package cn.com.talrolor.push.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class VoiceReportPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsVoiceReportsAndDeletesThem() throws Exception {
		sp("2801", "11", BASE + "/voice", "");
		report("2801", "13800138000", "0", "DELIVRD");
		start(new VoiceReportPushJSONThread(load("2801")));
		JSONObject report = JSON.parseObject(next().body).getJSONArray("reports").getJSONObject(0);
		assertEquals("13800138000", report.getString("mobile"));
		assertEquals("2026-12-17 11:59:59", report.getString("sendTime"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}
}
