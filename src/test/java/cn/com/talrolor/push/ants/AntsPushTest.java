/*
 * Tests the Ants pushers: SMS and MMS reports from api_sms_arrive and SMS replies from
 * sms_reply_record, each posted as JSON to a gateway path chosen by the env in the keys. A
 * result_code of OK removes the report or marks the reply 1. A failed MMS report is moved to
 * api_sms_arrive_again.
 */
package cn.com.talrolor.push.ants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.junit.Test;

public class AntsPushTest extends PushTestSupport {

	/**
	 * Stored in REPORT_URL or REPLY_URL: the "http" prefix followed by JSON with access key,
	 * secret key and env; env "test" appears in the path /ants/test/gateway.do.
	 */
	private static final String KEYS = "http{\"access_key\":\"ak\",\"secret_key\":\"sk\",\"env\":\"test\"}";

	@Test
	public void smsReportGoesToTheSmsTestEndpointAndLeavesTheCollection() throws Exception {
		answer = "{\"result_code\":\"OK\"}";
		sp("4001", "23", KEYS, "");
		report("4001", "13800138000", "0", "DELIVRD");
		// SN takes the form bizId_rest; the part before "_" is expected as bizId, so "biz1_prop1"
		// gives "biz1".
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "4001"), new BasicDBObject("$set", new BasicDBObject("SN", "biz1_prop1")));
		start(new AntsSmsReportPushThread(load("4001")));
		Request request = next();
		assertEquals("/ants/test/gateway.do", request.path);
		JSONObject body = JSON.parseObject(request.body);
		assertEquals("ak", body.getString("access_key"));
		assertEquals("biz1", body.getString("bizId"));
		// The yyyyMMddHHmmss ARRIVE_TIME written by report() is expected as yyyy-MM-dd HH:mm:ss.
		assertEquals("2026-12-17 12:00:00", body.getString("reportTime"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void mmsReportFailureMovesTheReportToTheRetryCollection() throws Exception {
		answer = "{\"result_code\":\"FAIL\",\"result_msg\":\"no\"}";
		sp("4002", "36", KEYS, "");
		report("4002", "13800138000", "0", "DELIVRD");
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "4002"), new BasicDBObject("$set", new BasicDBObject("SN", "biz2_p")));
		start(new AntsMmsReportPushThread(load("4002")));
		// The MMS pusher is expected to use the /mms_ants path prefix.
		assertEquals("/mms_ants/test/gateway.do", next().path);
		// Checking both counts together shows the report was moved, not copied or dropped.
		assertTrue(eventually(() -> mongo("api_sms_arrive_again").count() == 1 && mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void smsReplyIsPostedFromTheReplyUrlAndMarked() throws Exception {
		answer = "{\"result_code\":\"OK\"}";
		// For replies the keys go in the REPLY_URL column instead of REPORT_URL.
		sp("4003", "23", "", KEYS);
		int id = reply("4003", "13800138000", "yes");
		start(new AntsSmsReplyPushThread(load("4003")));
		Request request = next();
		assertEquals("/ants/test/gateway.do", request.path);
		assertEquals("yes", JSON.parseObject(request.body).getString("content"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
