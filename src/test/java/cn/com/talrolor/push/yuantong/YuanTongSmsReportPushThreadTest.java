/*
 * Checks the YuanTong report push. Reports are sent as a signed GET query grouped by customer
 * number, deleted on status SUCCESS and kept on any other status. A refused full batch is not
 * retried in the same round.
 */
package cn.com.talrolor.push.yuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import com.mongodb.BasicDBObject;

import java.net.URLDecoder;

import org.junit.Test;

public class YuanTongSmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsSignedQueryAndDeletesOnSuccess() throws Exception {
		answer = "{\"status\":\"SUCCESS\"}";
		sp("3101", "17", BASE + "/yt", "");
		report("3101", "13800138000", "2", "DB:1040");
		// The SN M1,C9 is split at the comma: M1 starts the rts entry and C9 becomes customerNo.
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "3101"), new BasicDBObject("$set", new BasicDBObject("SN", "M1,C9")));
		start(new YuanTongSmsReportPushThread(load("3101")));
		String query = URLDecoder.decode(next().path.substring("/yt?".length()), "utf-8");
		// For RESULT 2 and DESC DB:1040, the rts entry is expected as M1/1/1/YT006/006.
		assertTrue(query.startsWith("rts=M1/1/1/YT006/006&user=3101&password="));
		String timestamp = query.replaceAll(".*&timestamp=(\\d+).*", "$1");
		// The password is the MD5 of the timestamp, a fixed value and the configured password
		// concatenated. The test reads the timestamp back from the query to rebuild it.
		assertTrue(query.contains("&password=" + MD5Util.getMD5(timestamp + "123456" + "pwd")));
		assertTrue(query.endsWith("&command=MULTI_RT_REQUEST&customerNo=C9"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void reportsOfTwoCustomersGoInTwoRequests() throws Exception {
		answer = "{\"status\":\"SUCCESS\"}";
		sp("3102", "17", BASE + "/yt", "");
		// Reports with different customer numbers in their SN must go in separate requests. The
		// order of the two is not fixed, so each request is matched by the message id it carries.
		mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "3102").append("RESULT", "0").append("TASKID", "T1").append("DESC", "DELIVRD").append("SN", "M1,C1"));
		mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "3102").append("RESULT", "0").append("TASKID", "T2").append("DESC", "DELIVRD").append("SN", "M2,C2"));
		start(new YuanTongSmsReportPushThread(load("3102")));
		String first = URLDecoder.decode(next().path, "utf-8");
		String second = URLDecoder.decode(next().path, "utf-8");
		assertTrue(first.replaceAll(".*customerNo=", "").equals(first.contains("rts=M1/") ? "C1" : "C2"));
		assertTrue(second.replaceAll(".*customerNo=", "").equals(second.contains("rts=M1/") ? "C1" : "C2"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void aRejectedFullBatchWaitsForTheNextRound() throws Exception {
		answer = "{\"status\":\"FAIL\"}";
		sp("3103", "17", BASE + "/yt", "");
		// One hundred reports of one customer fill a batch. After the FAIL answer no second
		// request comes within a second, and all 100 stay.
		for (int i = 0; i < 100; i++) {
			mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "3103").append("RESULT", "0").append("TASKID", "T1").append("DESC", "DELIVRD").append("SN", "M" + i + ",C1"));
		}
		start(new YuanTongSmsReportPushThread(load("3103")));
		next();
		assertNull(nextWithin(1));
		assertEquals(100, mongo("api_sms_arrive").count());
	}
}
