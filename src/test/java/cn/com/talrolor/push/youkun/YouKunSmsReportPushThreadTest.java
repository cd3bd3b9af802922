/*
 * Checks the YouKun report push. Reports go out in a data array with an encrypted pid, and they
 * are deleted only when the answer is exactly 1. A refused full batch is not resent within the
 * same round, and an empty description is still sent.
 */
package cn.com.talrolor.push.youkun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class YouKunSmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsEncryptedPidAndDeletesOnlyOnAnswerOne() throws Exception {
		// Only the exact text 1 counts as acceptance.
		answer = "1";
		sp("2501", "4", BASE + "/youkun", "");
		report("2501", "13800138000", "2", "UNDELIV");
		start(new YouKunSmsReportPushThread(load("2501")));
		JSONObject data = JSON.parseObject(next().body).getJSONArray("data").getJSONObject(0);
		assertEquals("13800138000", SecureUtil.aes("youkun0123456789".getBytes()).decryptStr(data.getString("pid")));
		// gwState carries DESC and msgId carries the SN, even for a failed result such as 2.
		assertEquals("UNDELIV", data.getString("gwState"));
		assertEquals("SN1", data.getString("msgId"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void keepsAFullBatchOnAnyOtherAnswerUntilTheNextRound() throws Exception {
		// success is not 1, so this answer counts as a refusal.
		answer = "success";
		sp("2502", "4", BASE + "/youkun", "");
		List<DBObject> batch = new ArrayList<DBObject>();
		// Two thousand reports are inserted in one bulk write so that a full batch is read. After
		// one post nothing else arrives within a second, and all 2000 remain.
		for (int i = 0; i < 2000; i++) {
			batch.add(new BasicDBObject("SPID", "2502").append("MDN", "13800138000").append("RESULT", "0").append("TASKID", "T" + i)
					.append("DESC", "DELIVRD").append("ARRIVE_TIME", "20261217120000"));
		}
		mongo("api_sms_arrive").insert(batch);
		start(new YouKunSmsReportPushThread(load("2502")));
		next();
		assertNull(nextWithin(1));
		assertEquals(2000, mongo("api_sms_arrive").count());
	}

	@Test
	public void aReportWithAnEmptyDescriptionIsSent() throws Exception {
		answer = "1";
		sp("2503", "4", BASE + "/youkun", "");
		// An empty DESC does not stop the report from being sent; it goes out as an empty gwDesc.
		report("2503", "13800138000", "2", "");
		start(new YouKunSmsReportPushThread(load("2503")));
		JSONObject data = JSON.parseObject(next().body).getJSONArray("data").getJSONObject(0);
		assertEquals("", data.getString("gwDesc"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}
}
