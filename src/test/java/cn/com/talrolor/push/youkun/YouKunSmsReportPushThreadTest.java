package cn.com.talrolor.push.youkun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class YouKunSmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsEncryptedPidAndDeletesOnlyOnAnswerOne() throws Exception {
		answer = "1";
		sp("2501", "4", BASE + "/youkun", "");
		report("2501", "13800138000", "2", "UNDELIV");
		start(new YouKunSmsReportPushThread(load("2501")));
		JSONObject data = JSON.parseObject(next().body).getJSONArray("data").getJSONObject(0);
		assertEquals("13800138000", SecureUtil.aes("youkun0123456789".getBytes()).decryptStr(data.getString("pid")));
		assertEquals("UNDELIV", data.getString("gwState"));
		assertEquals("SN1", data.getString("msgId"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void keepsReportsOnAnyOtherAnswer() throws Exception {
		answer = "success";
		sp("2502", "4", BASE + "/youkun", "");
		report("2502", "13800138000", "0", "DELIVRD");
		start(new YouKunSmsReportPushThread(load("2502")));
		next();
		Thread.sleep(500);
		assertEquals(1, mongo("api_sms_arrive").count());
	}
}
