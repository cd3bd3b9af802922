/*
 * Checks that the WeiZong reply push posts a delivers array and sets the reply's status to 1 when
 * the answer is the plain text ok.
 */
package cn.com.talrolor.push.weizong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class WeiZongReplyPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsDeliversAndMarksOnOk() throws Exception {
		answer = "ok";
		sp("7601", "31", "", BASE + "/wz/mo");
		int id = reply("7601", "13800138000", "hi");
		start(new WeiZongReplyPushJSONThread(load("7601")));
		JSONObject deliver = JSON.parseObject(next().body).getJSONArray("delivers").getJSONObject(0);
		// appId carries the SPID the account was set up with.
		assertEquals("7601", deliver.getString("appId"));
		assertEquals("hi", deliver.getString("content"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
