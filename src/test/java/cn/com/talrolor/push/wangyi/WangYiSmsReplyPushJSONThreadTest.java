/*
 * Checks the WangYi reply push end to end: one pending reply is posted as JSON with sc_id and a
 * msg_reply_list, and the answer's code decides the row's fate. Code "0000" sets the reply's
 * status to 1. Any other code sets it to 2 and saves the answer's msg as the reason.
 */
package cn.com.talrolor.push.wangyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class WangYiSmsReplyPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsReplyListWithSceneAndMarksOnCode0000() throws Exception {
		answer = "{\"code\":\"0000\"}";
		sp("6201", "15", "", BASE + "/wangyi");
		int id = reply("6201", "13800138000", "hi");
		start(new WangYiSmsReplyPushJSONThread(load("6201")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals("OC202203090002", body.getString("sc_id"));
		JSONObject reply = body.getJSONArray("msg_reply_list").getJSONObject(0);
		assertEquals("13800138000", reply.getString("phone_number"));
		assertEquals("100", reply.getString("sc_task_id"));
		// The status is polled, not read once, because the pushing thread writes the row only
		// after the answer comes back.
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void otherCodeStoresTheFailureMessage() throws Exception {
		answer = "{\"code\":\"9999\",\"msg\":\"nope\"}";
		sp("6202", "15", "", BASE + "/wangyi");
		int id = reply("6202", "13800138000", "hi");
		start(new WangYiSmsReplyPushJSONThread(load("6202")));
		// The request is not inspected. next() only waits until the post has happened before the
		// row is polled.
		next();
		assertTrue(eventually(() -> "2".equals(value("select status from sms_reply_record where id=?", id))));
		assertEquals("nope", value("select reason from sms_reply_record where id=?", id));
	}
}
