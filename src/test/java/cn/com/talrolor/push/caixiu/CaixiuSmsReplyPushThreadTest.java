/*
 * Tests CaixiuSmsReplyPushThread, which posts template review results from template_local. A
 * status-2 row is expected as form fields mms_id, status "F" and the reason as content, after
 * which the Redis key mms_notify_flag_<id> is set to "1".
 */
package cn.com.talrolor.push.caixiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.JedisUtil;

import org.junit.Test;

public class CaixiuSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsTemplateStatusAndFlagsIt() throws Exception {
		sp("5301", "2", "", BASE + "/caixiu/reply");
		// nanoTime makes the id unique, so a Redis flag left by an earlier run cannot satisfy the
		// check.
		String mmsId = "cx" + System.nanoTime();
		sql("insert into template_local(id,spid,status,reason) values(?,'5301',2,'bad words')", mmsId);
		start(new CaixiuSmsReplyPushThread(load("5301")));
		Request request = next();
		assertEquals(mmsId, request.form("mms_id"));
		assertEquals("F", request.form("status"));
		assertEquals("bad words", request.form("content"));
		assertTrue(eventually(() -> "1".equals(JedisUtil.get("mms_notify_flag_" + mmsId))));
	}
}
