/*
 * Tests ChuangHeReportPushThread: reports are posted in form field report as
 * "mdn|desc|sn|callmdn|time" entries, and accepted ones are deleted. With code 1 and push_limit 1,
 * the full batch is kept and no second post follows within a second. A report without ARRIVE_TIME
 * is sent with an empty time, and its entry ends with ";".
 */
package cn.com.talrolor.push.chuanghe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.mongodb.BasicDBObject;

import org.junit.Test;

public class ChuangHeReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsPipeSeparatedReportAndDeletesIt() throws Exception {
		sp("3601", "28", BASE + "/ch", "");
		report("3601", "13800138000", "0", "DELIVRD");
		start(new ChuangHeReportPushThread(load("3601")));
		// The yyyyMMddHHmmss arrival time is expected as yyyy-MM-dd HH:mm:ss.
		assertTrue(next().form("report").startsWith("13800138000|DELIVRD|SN1|10690001|2026-12-17 12:00:00"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void anErrorCodeKeepsAFullBatchUntilTheNextRound() throws Exception {
		answer = "{\"code\":1,\"msg\":\"error 10\"}";
		sp("3602", "28", BASE + "/ch", "");
		// push_limit 1 makes the single report a full batch.
		sql("update sms_api_setting set push_limit='1' where SP_ID='3602'");
		report("3602", "13800138000", "0", "DELIVRD");
		start(new ChuangHeReportPushThread(load("3602")));
		next();
		// No repost within a second: the kept report waits for the next round instead of being
		// retried at once.
		assertNull(nextWithin(1));
		assertEquals(1, mongo("api_sms_arrive").count());
	}

	@Test
	public void aReportWithoutArrivalTimeIsSentWithAnEmptyTime() throws Exception {
		sp("3603", "28", BASE + "/ch", "");
		mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "3603").append("MDN", "13800138000").append("DESC", "DELIVRD")
				.append("SN", "SN1").append("CALLMDN", "10690001"));
		start(new ChuangHeReportPushThread(load("3603")));
		// An exact match: an empty time field and the entry ended by ";".
		assertEquals("13800138000|DELIVRD|SN1|10690001|;", next().form("report"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}
}
