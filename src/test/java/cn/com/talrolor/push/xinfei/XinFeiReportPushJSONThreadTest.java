/*
 * Checks the XinFei report push. Reports are AES-encrypted into bizContent and signed with an MD5
 * over the sorted fields plus the key. They are deleted only when the signed answer decrypts to
 * result ok, and a signed answer with any other result keeps them.
 */
package cn.com.talrolor.push.xinfei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class XinFeiReportPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsEncryptedSignedReportsAndDeletesOnASignedOk() throws Exception {
		Map<String, String> answerFields = new HashMap<String, String>();
		answerFields.put("channel", "xinfei");
		answerFields.put("bizContent", XinFeiUtil.encrypt("{\"result\":\"ok\"}", "xinfei0123456789"));
		// The answer is built the way the thread expects to verify it: bizContent encrypted under
		// the key, and sign computed over channel and bizContent.
		answer = "{\"channel\":\"xinfei\",\"bizContent\":\"" + answerFields.get("bizContent") + "\",\"sign\":\""
				+ XinFeiUtil.generateSign(answerFields, "xinfei0123456789") + "\"}";
		sp("3301", "22", BASE + "/xinfei", "");
		report("3301", "13800138000", "0", "DELIVRD");
		start(new XinFeiReportPushJSONThread(load("3301")));
		JSONObject body = JSON.parseObject(next().body);
		String bizContent = body.getString("bizContent");
		// The sign is the upper-case MD5 of name=value pairs in name order (bizContent, then
		// channel), joined by &, with key=<account key> appended last.
		assertEquals(MD5Util.getMD5("bizContent=" + bizContent + "&channel=xinfei&key=xinfei0123456789").toUpperCase(), body.getString("sign"));
		JSONObject report = JSON.parseObject(SecureUtil.aes("xinfei0123456789".getBytes()).decryptStr(bizContent))
				.getJSONArray("reports").getJSONObject(0);
		// A report with RESULT 0 and DESC DELIVRD is expected with status delivered, and agentId
		// carries the report's SN.
		assertEquals("delivered", report.getString("status"));
		assertEquals("SN1", report.getString("agentId"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void anSnEndingInAnUnderscoreIsSentAndASignedRefusalKeepsIt() throws Exception {
		Map<String, String> answerFields = new HashMap<String, String>();
		answerFields.put("channel", "xinfei");
		// This answer is correctly signed but decrypts to a result other than ok, so the thread
		// must keep the report.
		answerFields.put("bizContent", XinFeiUtil.encrypt("{\"result\":\"token invalid\"}", "xinfei0123456789"));
		answer = "{\"channel\":\"xinfei\",\"bizContent\":\"" + answerFields.get("bizContent") + "\",\"sign\":\""
				+ XinFeiUtil.generateSign(answerFields, "xinfei0123456789") + "\"}";
		sp("3302", "22", BASE + "/xinfei", "");
		report("3302", "13800138000", "0", "DELIVRD");
		// An SN ending in an underscore is expected as agentId A1, the part before the underscore,
		// with an empty callData.
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "3302"), new BasicDBObject("$set", new BasicDBObject("SN", "A1_")));
		start(new XinFeiReportPushJSONThread(load("3302")));
		JSONObject report = JSON.parseObject(SecureUtil.aes("xinfei0123456789".getBytes()).decryptStr(JSON.parseObject(next().body).getString("bizContent")))
				.getJSONArray("reports").getJSONObject(0);
		assertEquals("A1", report.getString("agentId"));
		assertEquals("", report.getString("callData"));
		// A fixed wait is used, since keeping the report leaves nothing to poll for.
		Thread.sleep(500);
		assertEquals(1, mongo("api_sms_arrive").count());
	}
}
