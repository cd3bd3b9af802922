/*
 * Exercises JingDongYunSmsReportPushThread against the stub answer. A code "0" answer deletes the
 * posted reports, and a failing code moves them to api_sms_arrive_again. Three hundred reports are
 * pushed by three named worker threads, and an answer that is not JSON leaves the report where it
 * was with no further post.
 */
package cn.com.talrolor.push.jingdongyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class JingDongYunSmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsTokenAndReportsAndDeletesOnCodeZero() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("3401", "24", BASE + "/jdy", "");
		report("3401", "13800138000", "2", "UNDELIV");
		start(new JingDongYunSmsReportPushThread(load("3401")));
		JSONObject body = JSON.parseObject(next().body);
		// The token is MD5 of SP id, "pwd" and the timestamp, so it is recomputed from the
		// timestamp sent in the same body.
		assertEquals(MD5Util.getMD5("3401" + "pwd" + body.getString("timestamp")), body.getString("token"));
		JSONObject report = body.getJSONArray("rpts").getJSONObject(0);
		assertEquals("SN1", report.getString("requestId"));
		// A report stored with result 2 and UNDELIV is expected to go out as status 1.
		assertEquals(1, report.getIntValue("status"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void failureCodeMovesTheReportsToTheRetryCollection() throws Exception {
		answer = "{\"code\":\"1\",\"msg\":\"bad\"}";
		sp("3402", "24", BASE + "/jdy", "");
		report("3402", "13800138000", "0", "DELIVRD");
		start(new JingDongYunSmsReportPushThread(load("3402")));
		next();
		// Both counts sit in one condition, so the poll waits until the row has left the first
		// collection and arrived in the retry one.
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0 && mongo("api_sms_arrive_again").count() == 1));
	}

	@Test
	public void chunksArePushedOnSeveralThreads() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("3403", "24", BASE + "/jdy", "");
		// With 300 reports the thread is expected to start exactly three workers, named after the
		// SP id.
		for (int i = 0; i < 300; i++) {
			report("3403", "13800138000", "0", "DELIVRD");
		}
		start(new JingDongYunSmsReportPushThread(load("3403")));
		Set<String> workers = new HashSet<String>();
		// Busy-polls all live threads for up to ten seconds, collecting names with the SP's worker
		// prefix. Workers can finish and vanish, so a single snapshot could miss some.
		for (long end = System.currentTimeMillis() + 10000; workers.size() < 3 && System.currentTimeMillis() < end;) {
			for (Thread worker : Thread.getAllStackTraces().keySet()) {
				if (worker.getName().startsWith("3403_JingDongYunReportThread_")) {
					workers.add(worker.getName());
				}
			}
		}
		assertEquals(3, workers.size());
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void anAnswerThatIsNotJsonKeepsTheReportsUntilTheNextRound() throws Exception {
		answer = "<html>error</html>";
		sp("3404", "24", BASE + "/jdy", "");
		report("3404", "13800138000", "0", "DELIVRD");
		start(new JingDongYunSmsReportPushThread(load("3404")));
		next();
		// A null from nextWithin(1) shows no second post happened within a second after the
		// unparsable answer.
		assertNull(nextWithin(1));
		// The report is neither deleted nor moved to the retry collection.
		assertEquals(1, mongo("api_sms_arrive").count());
	}
}
