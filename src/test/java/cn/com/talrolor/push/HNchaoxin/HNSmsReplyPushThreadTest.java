/*
 * Tests HNSmsReplyPushThread against the shared HTTP receiver. A reply record and the matching
 * sent message in sms_submit are expected to produce a signed JSON lead carrying the city, the
 * pinyin initials of the sign and the amount. The reply's status becomes 1 after a "200" code and
 * 2 when no amount can be found. An unsubscribe reply "T" is marked 1 without any post.
 */
package cn.com.talrolor.push.HNchaoxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.MdnProvinceUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.junit.Test;

public class HNSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsSignedLeadFromTheSentMessageAndMarksOnCode200() throws Exception {
		// Loads the number-to-region lookup that the expected cityName depends on.
		MdnProvinceUtil.init();
		answer = "{\"code\":\"200\"}";
		sp("6501", "18", "", BASE + "/hn");
		int id = reply("6501", "13800138000", "1");
		// The sent message is tied to the reply by sp_id, taskid '100' (the TASK_ID that reply()
		// writes) and mdn; its sign gives the expected name and "12.50元" gives the money.
		sql("insert into sms_submit(sp_id,taskid,mdn,res_content) values('6501','100','13800138000','【张三】您的额度共12.50元')");
		start(new HNSmsReplyPushThread(load("6501")));
		String body = next().body;
		// OrderedField keeps the fields in posted order, so serialising again without sign
		// rebuilds the exact text that was signed.
		JSONObject lead = JSON.parseObject(body, Feature.OrderedField);
		assertEquals("广州市", lead.getString("cityName"));
		assertEquals("ZS", lead.getString("name"));
		assertEquals(12.5, lead.getDoubleValue("money"), 0.001);
		String sign = lead.getString("sign");
		lead.remove("sign");
		// The sign is the MD5 of the other fields' JSON in posted order followed by the secret.
		assertEquals(MD5Util.getMD5(lead.toJSONString() + "YOUR_SECRET"), sign);
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void aSingleDigitAmountIsPostedAndAReplyWithoutAmountIsMarkedFailed() throws Exception {
		MdnProvinceUtil.init();
		answer = "{\"code\":\"200\"}";
		sp("6503", "18", "", BASE + "/hn");
		// This number has no sms_submit row, so no amount can be found for this reply.
		int without = reply("6503", "13800138001", "1");
		int id = reply("6503", "13800138000", "1");
		sql("insert into sms_submit(sp_id,taskid,mdn,res_content) values('6503','100','13800138000','【张三】共5元')");
		start(new HNSmsReplyPushThread(load("6503")));
		// A single-digit amount such as "5元" is still expected to parse, to 5.
		assertEquals(5, JSON.parseObject(next().body).getIntValue("money"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
		// Read after the other reply is marked, so the amount-less reply is expected to be failed
		// (2) by then.
		assertEquals("2", value("select status from sms_reply_record where id=?", without));
	}

	@Test
	public void unsubscribeRepliesAreMarkedWithoutAPush() throws Exception {
		sp("6502", "18", "", BASE + "/hn");
		int id = reply("6502", "13800138000", "T");
		start(new HNSmsReplyPushThread(load("6502")));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
		// A null from nextWithin(1) shows that no request reached the receiver within one second.
		assertEquals(null, nextWithin(1));
	}
}
