/*
 * Checks that SmsReportDAO.getReportsLimitByLong, asked for one report of SP 2901, gets past long
 * messages that have only some of their parts stored. It returns the single task whose two
 * declared parts are both present.
 */
package cn.com.talrolor.push.dao;

import static org.junit.Assert.assertEquals;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.bo.ReportBO;

import com.mongodb.BasicDBObject;

import java.util.List;

import org.junit.Test;

public class SmsReportDAOTest extends PushTestSupport {

	@Test
	public void longReportsAreFoundPastAFullPageOfIncompleteParts() throws Exception {
		// Three task ids each get one part while declaring SIZES 2. That is more incomplete rows
		// than the limit of one, so the complete task L1 is only found if the query looks beyond
		// them.
		for (int i = 0; i < 3; i++) {
			mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "2901").append("MDN", "13800138000").append("TASKID", "P" + i)
					.append("RESULT", "0").append("SIZES", "2"));
		}
		for (String result : new String[] { "1", "0" }) {
			mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "2901").append("MDN", "13800138000").append("TASKID", "L1")
					.append("RESULT", result).append("SIZES", "2"));
		}
		List<ReportBO> reports = SmsReportDAO.getReportsLimitByLong("2901", 1);
		assertEquals(1, reports.size());
		assertEquals("L1", reports.get(0).getTaskid());
		// "0" is the result of the second L1 part inserted, not the "1" of the first.
		assertEquals("0", reports.get(0).getResult());
	}
}
