/*
 * Tests BuYunSmsReplyPushThread: each reply is posted as a form to the reply URL with the
 * configured receiver, the mobile, the text and the caller number as destcode. Its status becomes
 * 1 when the answer is "0"; an "error" answer leaves it at 0.
 */
package cn.com.talrolor.push.buyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import org.junit.Test;

public class BuYunSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsEachReplyAsFormAndMarksIt() throws Exception {
		// "0" is the answer this pusher is expected to accept.
		answer = "0";
		sp("5101", "1", "", BASE + "/buyun/reply");
		sql("update sms_api_setting set PUSH_RECEIVER='rcv',PUSH_PSWD='pw' where SP_ID='5101'");
		int id = reply("5101", "13800138000", "hello");
		start(new BuYunSmsReplyPushThread(load("5101")));
		Request request = next();
		assertEquals("rcv", request.form("receiver"));
		assertEquals("13800138000", request.form("mobile"));
		assertEquals("hello", request.form("msg"));
		// destcode is the callmdn that reply() stores.
		assertEquals("10690001", request.form("destcode"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void anErrorAnswerLeavesTheReplyUnmarked() throws Exception {
		answer = "error";
		sp("5102", "1", "", BASE + "/buyun/reply");
		int id = reply("5102", "13800138000", "hello");
		start(new BuYunSmsReplyPushThread(load("5102")));
		next();
		// The sleep after the post gives the thread time for any update before checking that the
		// status is still 0.
		Thread.sleep(500);
		assertEquals("0", value("select status from sms_reply_record where id=?", id));
	}
}
