/*
 * Covers two Liantong MMS pushers. LiantongMmsTemplateStatusPushThread posts a passed template as
 * state "80" and sets its Redis flag. LiantongMmsReplyPushThread posts a reply with its transId
 * and text; it marks status 1 on code 0000 and stores 推送失败！ as the reason on another code.
 */
package cn.com.talrolor.push.liantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class LiantongMmsPushTest extends PushTestSupport {

	@Test
	public void templateStatusIsPostedAndFlagged() throws Exception {
		answer = "{\"code\":\"0000\"}";
		sp("8101", "35", "", BASE + "/lt/tpl");
		// A nanoTime suffix keeps the template id, and so its Redis flag key, unique per run.
		String mmsId = "lt" + System.nanoTime();
		sql("insert into template_local(id,spid,status) values(?,'8101',1)", mmsId);
		start(new LiantongMmsTemplateStatusPushThread(load("8101")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals(mmsId, body.getString("mmsId"));
		// A template_local status of 1 is expected to go out as state "80".
		assertEquals("80", body.getString("state"));
		assertTrue(eventually(() -> "1".equals(JedisUtil.get("mms_notify_flag_" + mmsId))));
	}

	@Test
	public void mmsReplyIsPostedAndMarkedOnCode0000() throws Exception {
		answer = "{\"code\":\"0000\"}";
		sp("8102", "35", "", BASE + "/lt/mo");
		int id = reply("8102", "13800138000", "hi");
		start(new LiantongMmsReplyPushThread(load("8102")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals("100", body.getString("transId"));
		assertEquals("hi", body.getString("msg"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void mmsReplyFailureStoresTheReason() throws Exception {
		// Code "9" stands in the place of any answer other than 0000.
		answer = "{\"code\":\"9\"}";
		sp("8103", "35", "", BASE + "/lt/mo");
		int id = reply("8103", "13800138000", "hi");
		start(new LiantongMmsReplyPushThread(load("8103")));
		next();
		// Only the reason is polled here; the row's status after the failure is not checked.
		assertTrue(eventually(() -> "推送失败！".equals(value("select reason from sms_reply_record where id=?", id))));
	}
}
