/*
 * Checks that GangdaSmsReplyPushThread posts a stored reply as the form field content, the reply
 * text joined to the mobile with '#', and then sets the reply row's status to 1.
 */
package cn.com.talrolor.push.gangda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import org.junit.Test;

public class GangdaSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void replyIsPostedAsContentHashMobileAndMarked() throws Exception {
		sp("2501", "25", "", BASE + "/gangda");
		int id = reply("2501", "13800138000", "hi");
		start(new GangdaSmsReplyPushThread(load("2501")));
		assertEquals("hi#13800138000", next().form("content"));
		// The status is polled because the row is updated on the pushing thread after it posts.
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
