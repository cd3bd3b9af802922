/*
 * Checks MmsTemplateStatusPushThread. A passed template is posted with status T and content pass,
 * and flagged in Redis for over a day. A rejected template whose answer is not acknowledged is
 * posted with content refuse and flagged for at most fifteen minutes.
 */
package cn.com.talrolor.push.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class MmsTemplateStatusPushThreadTest extends PushTestSupport {

	/**
	 * Waits up to about ten seconds for the flag key to get a TTL. Redis reports a negative TTL
	 * while the key is missing or has no expiry, and the last reading is returned either way.
	 */
	private static long flagTtl(String mmsId) throws Exception {
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			for (int i = 0; i < 100 && jedis.ttl("mms_notify_flag_" + mmsId) < 0; i++) {
				Thread.sleep(100);
			}
			return jedis.ttl("mms_notify_flag_" + mmsId);
		}
	}

	@Test
	public void passedTemplateIsPostedAndFlaggedForAWeek() throws Exception {
		sp("5601", "6", "", BASE + "/mms/status");
		String mmsId = "m" + System.nanoTime();
		sql("insert into template_local(id,spid,status) values(?,'5601',1)", mmsId);
		start(new MmsTemplateStatusPushThread(load("5601")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals(mmsId, body.getString("mms_id"));
		assertEquals("T", body.getString("status"));
		assertEquals("pass", body.getString("content"));
		// More than a day is asserted rather than an exact week, so time elapsed before the read
		// does not matter.
		assertTrue(flagTtl(mmsId) > 60 * 60 * 24);
	}

	@Test
	public void unacknowledgedTemplateIsFlaggedForAQuarterHour() throws Exception {
		// An answer of "error" is not an acknowledgement, which should give the short TTL.
		answer = "error";
		sp("5602", "21", "", BASE + "/mms/status");
		String mmsId = "m" + System.nanoTime();
		sql("insert into template_local(id,spid,status) values(?,'5602',2)", mmsId);
		start(new MmsTemplateStatusPushThread(load("5602")));
		assertEquals("refuse", JSON.parseObject(next().body).getString("content"));
		long ttl = flagTtl(mmsId);
		// ttl > 0 rules out a missing key or one with no expiry, and 900 seconds is the upper
		// bound.
		assertTrue(ttl > 0 && ttl <= 60 * 15);
	}
}
