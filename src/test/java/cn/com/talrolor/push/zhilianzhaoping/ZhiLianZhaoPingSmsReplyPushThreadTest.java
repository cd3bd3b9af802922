/*
 * Checks that the ZhiLian reply push posts a replys array carrying the account's login name and
 * the text, and sets the reply's status to 1 when the answer's code is "0".
 */
package cn.com.talrolor.push.zhilianzhaoping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class ZhiLianZhaoPingSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsRepliesWithLoginNameAndMarksOnCodeZero() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("6701", "20", "", BASE + "/zl/reply");
		int id = reply("6701", "13800138000", "hi");
		start(new ZhiLianZhaoPingSmsReplyPushThread(load("6701")));
		JSONObject reply = JSON.parseObject(next().body).getJSONArray("replys").getJSONObject(0);
		// LoginName user is not among the test's arguments; it comes from the account that load()
		// reads.
		assertEquals("user", reply.getString("LoginName"));
		assertEquals("hi", reply.getString("content"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
