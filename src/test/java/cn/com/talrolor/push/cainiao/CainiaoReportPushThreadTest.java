/*
 * Tests CainiaoReportPushThread. The report URL column carries "http" plus JSON credentials and
 * the real reportUrl. Each report is expected to be posted there as signed JSON and, on code "0",
 * deleted without a copy in the retry collection. SN holds requestId and further parts separated
 * by "%;%".
 */
package cn.com.talrolor.push.cainiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.junit.Test;

public class CainiaoReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsSignedReportToTheUrlInTheSettingsAndDeletesIt() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("3501", "27", "http{\"spId\":\"3501\",\"loginName\":\"cn\",\"apiPwd\":\"k\",\"reportUrl\":\"" + BASE + "/cainiao\"}", "");
		report("3501", "13800138000", "0", "DELIVRD");
		// SN "R1%;%U1%;%E1" splits on "%;%"; the first part is expected as requestId and the third
		// as extend.
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "3501"), new BasicDBObject("$set", new BasicDBObject("SN", "R1%;%U1%;%E1")));
		start(new CainiaoReportPushThread(load("3501")));
		Request request = next();
		assertEquals("/cainiao", request.path);
		JSONObject body = JSON.parseObject(request.body);
		// RESULT "0" with DELIVRD is expected to be reported as success true.
		assertEquals(true, body.getBoolean("success"));
		assertEquals("R1", body.getString("requestId"));
		assertEquals("E1", body.getString("extend"));
		assertEquals("3501@@cn", body.getString("supplier"));
		assertEquals("2026-12-17 12:00:00", body.getString("reportTime"));
		assertTrue(body.getString("signature").length() > 0);
		// Both collections empty shows the report was deleted rather than moved to the retry
		// collection.
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0 && mongo("api_sms_arrive_again").count() == 0));
	}

	@Test
	public void aReportWithoutDescriptionIsSignedOverTheFieldsItCarries() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("3502", "27", "http{\"spId\":\"3502\",\"loginName\":\"cn\",\"apiPwd\":\"k\",\"reportUrl\":\"" + BASE + "/cainiao\"}", "");
		// No DESC and only two SN parts; the signature is checked against whatever fields the body
		// carries.
		report("3502", "13800138000", "0", null);
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "3502"), new BasicDBObject("$set", new BasicDBObject("SN", "R1%;%U1")));
		start(new CainiaoReportPushThread(load("3502")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals(CainiaoReplyPushThreadTest.sign(body, "k"), body.getString("signature"));
	}
}
