/*
 * Checks that the ZhongAn reply push posts a JSON array of replies and sets the reply's status to
 * 1 when the answer is ok.
 */
package cn.com.talrolor.push.zhongan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class ZhongAnSmsReplyPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsRepliesAndMarksOnOk() throws Exception {
		answer = "ok";
		sp("6301", "16", "", BASE + "/zhongan/reply");
		int id = reply("6301", "13800138000", "hi");
		start(new ZhongAnSmsReplyPushJSONThread(load("6301")));
		JSONObject reply = JSON.parseArray(next().body).getJSONObject(0);
		assertEquals("hi", reply.getString("text"));
		// extCode is expected as 01 for this account.
		assertEquals("01", reply.getString("extCode"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
