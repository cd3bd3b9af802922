/*
 * Tests CaixiuSmsReportPushThread: reports are posted as a JSON array, one object per report, with
 * SN as messageid, the number as mobile and "成功" as msg for a delivered one. Sent reports are
 * deleted. A document that cannot be read is neither sent nor deleted, and an "error" answer keeps
 * everything.
 */
package cn.com.talrolor.push.caixiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.junit.Test;

public class CaixiuSmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsJsonArrayAndDeletesTheReports() throws Exception {
		sp("2301", "2", BASE + "/caixiu", "");
		report("2301", "13800138000", "0", "DELIVRD");
		start(new CaixiuSmsReportPushThread(load("2301")));
		JSONObject report = JSON.parseArray(next().body).getJSONObject(0);
		assertEquals("SN1", report.getString("messageid"));
		assertEquals("成功", report.getString("msg"));
		assertEquals("13800138000", report.getString("mobile"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void aReportThatCannotBeReadIsNotDeletedWithTheRest() throws Exception {
		sp("2302", "2", BASE + "/caixiu", "");
		// A long MDN with no other fields makes a document that cannot be read as a report.
		mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "2302").append("MDN", 13800138001L));
		report("2302", "13800138000", "0", "DELIVRD");
		start(new CaixiuSmsReportPushThread(load("2302")));
		// An array of size 1 shows the unreadable document was left out.
		assertEquals(1, JSON.parseArray(next().body).size());
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 1));
		// The document left behind is the long-MDN one, so only the sent report was deleted.
		assertEquals(13800138001L, mongo("api_sms_arrive").findOne().get("MDN"));
	}

	@Test
	public void anErrorAnswerKeepsTheReports() throws Exception {
		answer = "error";
		sp("2303", "2", BASE + "/caixiu", "");
		report("2303", "13800138000", "0", "DELIVRD");
		start(new CaixiuSmsReportPushThread(load("2303")));
		next();
		Thread.sleep(500);
		assertEquals(1, mongo("api_sms_arrive").count());
	}
}
