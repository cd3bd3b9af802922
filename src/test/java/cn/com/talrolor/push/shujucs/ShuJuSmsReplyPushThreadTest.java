/*
 * Checks that ShuJuSmsReplyPushThread posts a reply as a replys form field holding a JSON array,
 * and marks the record status 1 afterwards.
 */
package cn.com.talrolor.push.shujucs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

public class ShuJuSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void replyIsPostedAsFormAndMarked() throws Exception {
		sp("8001", "10", "", BASE + "/shuju");
		int id = reply("8001", "13800138000", "hi");
		start(new ShuJuSmsReplyPushThread(load("8001")));
		assertEquals("hi", JSON.parseArray(next().form("replys")).getJSONObject(0).getString("content"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
