/*
 * Covers two reply formats, the ZT gateway body and the JSON body. A reply row is posted and then
 * marked with status 1 when the answer counts as success, or left at 0 when the answer reports a
 * failure.
 */
package cn.com.talrolor.push.reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class ReplyFormatsTest extends PushTestSupport {

	@Test
	public void ztPostsGatewayReplyAndMarksOnStatus200() throws Exception {
		// The ZT thread marks the row only when the answer carries StatusCode 200.
		answer = "{\"Status\":true,\"StatusCode\":200}";
		sp("5201", "0", "", BASE + "/zt/reply");
		// Sets zt_ms on this spId's settings row before the thread is loaded, so the loaded
		// settings include it.
		sql("update sms_api_setting set zt_ms='1' where SP_ID='5201'");
		int id = reply("5201", "13800138000", "hello");
		start(new ZTSmsReplyPushThread(load("5201")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals("reply", body.getString("method"));
		JSONObject reply = body.getJSONObject("Data").getJSONArray("Reply").getJSONObject(0);
		assertEquals("hello", reply.getString("Message"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void jsonPostsRepliesAndMarksThem() throws Exception {
		sp("5202", "7", "", BASE + "/json/reply");
		int id = reply("5202", "13800138000", "hello");
		start(new SmsReplyPushJSONThread(load("5202")));
		// The JSON format puts replies in a replys array with mobile and content fields.
		JSONObject reply = JSON.parseObject(next().body).getJSONArray("replys").getJSONObject(0);
		assertEquals("13800138000", reply.getString("mobile"));
		assertEquals("hello", reply.getString("content"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void jsonFailureAnswerLeavesRepliesUnmarked() throws Exception {
		// result 1 with an error message is a failure answer, so the row must stay unmarked.
		answer = "{\"result\":1,\"msg\":\"unsuccessful, error 10\"}";
		sp("5203", "7", "", BASE + "/json/reply");
		int id = reply("5203", "13800138000", "hello");
		start(new SmsReplyPushJSONThread(load("5203")));
		next();
		// Waits after the request so that a wrong marking would have time to happen before the
		// status is read.
		Thread.sleep(500);
		assertEquals("0", value("select status from sms_reply_record where id=?", id));
	}
}
