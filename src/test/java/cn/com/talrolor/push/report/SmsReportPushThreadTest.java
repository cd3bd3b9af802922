/*
 * Checks SmsReportPushThread. It posts reports as one form field of comma-joined values and
 * deletes them when the post succeeds. An error answer keeps the whole batch and ends the round. A
 * blank report URL or an empty store sends nothing.
 */
package cn.com.talrolor.push.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsReportsAsFormAndDeletesThem() throws Exception {
		sp("2001", "0", BASE + "/report", "");
		report("2001", "13800138000", "0", "DELIVRD");
		start(new SmsReportPushThread(load("2001")));
		Request request = next();
		assertEquals("/report", request.path);
		// Each report is written as task id, mobile, result, description, SN and arrive time,
		// joined by commas and ended by a semicolon.
		assertEquals("T1,13800138000,0,DELIVRD,SN1,20261217120000;", request.form("reports"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void keepsAFullBatchWhenTheAnswerIsAnErrorAndWaitsForTheNextRound() throws Exception {
		answer = "{\"result\":1,\"msg\":\"unsuccessful, error 10\"}";
		sp("2002", "0", BASE + "/report", "");
		List<DBObject> batch = new ArrayList<DBObject>();
		// 2000 rows fill a batch, so the error answer hits a full batch.
		for (int i = 0; i < 2000; i++) {
			batch.add(new BasicDBObject("SPID", "2002").append("MDN", "1380013" + (8000 + i)).append("RESULT", "2")
					.append("TASKID", "T" + i).append("DESC", "UNDELIV").append("ARRIVE_TIME", "20261217120000"));
		}
		mongo("api_sms_arrive").insert(batch);
		start(new SmsReportPushThread(load("2002")));
		next();
		// A single request and then silence shows the thread waits for the next round instead of
		// posting again right away; all 2000 rows remain.
		assertNull(nextWithin(1));
		assertEquals(2000, mongo("api_sms_arrive").count());
	}

	@Test
	public void blankReportUrlPostsNothing() throws Exception {
		sp("2003", "0", "", "");
		report("2003", "13800138000", "0", "DELIVRD");
		start(new SmsReportPushThread(load("2003")));
		// With a blank URL the thread must not send, even though a report is waiting.
		assertNull(nextWithin(3));
	}

	@Test
	public void emptyStorePostsNothing() throws Exception {
		sp("2004", "0", BASE + "/report", "");
		start(new SmsReportPushThread(load("2004")));
		assertNull(nextWithin(3));
	}
}
