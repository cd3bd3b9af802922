/*
 * Tests ChuangHeReplyPushThread: a reply is posted in form field deliver as pipe-separated text
 * beginning with content, subport, 8, mobile and user name, and marked 1. A JSON answer with code
 * 1 leaves it at 0.
 */
package cn.com.talrolor.push.chuanghe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import org.junit.Test;

public class ChuangHeReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsDeliverFieldAndMarksTheReply() throws Exception {
		sp("7401", "28", "", BASE + "/ch/mo");
		int id = reply("7401", "13800138000", "hi");
		start(new ChuangHeReplyPushThread(load("7401")));
		// Only the leading fields are checked; anything after the user name is not compared.
		assertTrue(next().form("deliver").startsWith("hi|01|8|13800138000|user|"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void anErrorCodeLeavesTheReplyUnmarked() throws Exception {
		// The default "success" answer counts as accepted, but a JSON answer with code 1 does not.
		answer = "{\"code\":1,\"msg\":\"error 10\"}";
		sp("7402", "28", "", BASE + "/ch/mo");
		int id = reply("7402", "13800138000", "hi");
		start(new ChuangHeReplyPushThread(load("7402")));
		next();
		Thread.sleep(500);
		assertEquals("0", value("select status from sms_reply_record where id=?", id));
	}
}
