/*
 * Checks SmsReplyPushThread, which posts reply rows as a form field holding a JSON array. A row is
 * marked status 1 only after a successful answer. A failure answer, an spId with no rows, or a
 * blank reply URL leaves rows at 0, and the last two send no request at all.
 */
package cn.com.talrolor.push.reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class SmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsRepliesAsFormAndMarksThem() throws Exception {
		sp("3001", "0", "", BASE + "/reply");
		int id = reply("3001", "13800138000", "hello");
		start(new SmsReplyPushThread(load("3001")));
		Request request = next();
		assertEquals("/reply", request.path);
		// The replys form field holds a JSON array; its first element is the only reply.
		JSONObject first = JSON.parseArray(request.form("replys")).getJSONObject(0);
		assertEquals("13800138000", first.getString("mobile"));
		assertEquals("hello", first.getString("content"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void failureAnswerLeavesRepliesUnmarked() throws Exception {
		answer = "{\"result\":1,\"msg\":\"unsuccessful, error 10\"}";
		sp("3002", "0", "", BASE + "/reply");
		int id = reply("3002", "13800138000", "hello");
		start(new SmsReplyPushThread(load("3002")));
		next();
		Thread.sleep(500);
		// After a failure answer the record keeps status 0, so it is picked up again in a later
		// round.
		assertEquals("0", value("select status from sms_reply_record where id=?", id));
	}

	@Test
	public void noRowsOrABlankUrlPostNothing() throws Exception {
		sp("3003", "0", "", BASE + "/reply");
		// Two cases in one test: 3003 has a URL but no rows, and 3004 has a row but a blank reply
		// URL.
		sp("3004", "0", "", "");
		reply("3004", "13800138000", "hello");
		start(new SmsReplyPushThread(load("3003")));
		new SmsReplyPushThread(load("3004")).start();
		// Neither thread may send anything within three seconds, and the 3004 row stays at status
		// 0.
		assertNull(nextWithin(3));
		assertEquals("0", value("select status from sms_reply_record where sp_id='3004'"));
	}
}
