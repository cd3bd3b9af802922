/*
 * Checks that the Weilai reply push sends each reply as a form post carrying the reply row's id,
 * the sender's mobile and the content, and then sets the row's status to 1.
 */
package cn.com.talrolor.push.weilaiwuxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import java.net.URLDecoder;

import org.junit.Test;

public class WeilaiSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsEachReplyAsFormAndMarksIt() throws Exception {
		sp("5401", "3", "", BASE + "/weilai/reply");
		int id = reply("5401", "13800138000", "你好");
		start(new WeilaiSmsReplyPushThread(load("5401")));
		Request request = next();
		assertEquals(String.valueOf(id), request.form("msg_id"));
		assertEquals("13800138000", request.form("src_mobile"));
		// msg_content is still URL-encoded inside the form field, so it is decoded once more
		// before the Chinese text is compared.
		assertEquals("你好", URLDecoder.decode(request.form("msg_content"), "utf-8"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
