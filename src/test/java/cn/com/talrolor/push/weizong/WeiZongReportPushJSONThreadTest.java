/*
 * Checks the WeiZong report push. Each posted report carries an operator and a province found from
 * the mobile. Code 0 deletes the reports, and any other code copies them to api_sms_arrive_again.
 * An unreachable endpoint must not stall the round, and a report whose mobile cannot be looked up
 * is moved aside.
 */
package cn.com.talrolor.push.weizong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MdnProvinceUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

public class WeiZongReportPushJSONThreadTest extends PushTestSupport {

	@Test
	public void reportCarriesOperatorAndProvinceAndIsDeletedOnCodeZero() throws Exception {
		// The mobile-to-province table is loaded first, because district is looked up from it for
		// each report.
		MdnProvinceUtil.init();
		answer = "{\"code\":0}";
		sp("3701", "31", BASE + "/wz", "");
		report("3701", "13800138000", "0", "DELIVRD");
		report("3701", "13012340000", "0", "DELIVRD");
		report("3701", "18912340000", "0", "DELIVRD");
		start(new WeiZongReportPushJSONThread(load("3701")));
		JSONArray reports = JSON.parseArray(next().body);
		// Reports keep their insertion order. The operator follows the number's prefix: 138 gives
		// gmcc, 130 gives unicom and 189 gives cdma.
		assertEquals("gmcc", reports.getJSONObject(0).getString("isp"));
		assertEquals("gd", reports.getJSONObject(0).getString("district"));
		assertEquals("unicom", reports.getJSONObject(1).getString("isp"));
		assertEquals("bj", reports.getJSONObject(1).getString("district"));
		assertEquals("cdma", reports.getJSONObject(2).getString("isp"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void otherCodeCopiesTheReportsToTheRetryCollection() throws Exception {
		answer = "{\"code\":1}";
		sp("3702", "31", BASE + "/wz", "");
		report("3702", "13800138000", "0", "DELIVRD");
		start(new WeiZongReportPushJSONThread(load("3702")));
		next();
		assertTrue(eventually(() -> mongo("api_sms_arrive_again").count() == 1));
	}

	@Test
	public void anUnreachableEndpointEndsTheRoundOnAFullPage() throws Exception {
		// Nothing listens on port 1 of the loopback address, so every post in this test fails.
		sp("3703", "31", "http://127.0.0.1:1/wz", "");
		// Ten reports are taken to fill a page. The test checks that a failed post on a full page
		// still ends the round instead of fetching the same page again.
		for (int i = 0; i < 10; i++) {
			report("3703", "13800138000", "0", "DELIVRD");
		}
		WeiZongReportPushJSONThread push = new WeiZongReportPushJSONThread(load("3703"));
		// process() is run directly under a 20-second limit. All ten reports must remain, since a
		// failed post deletes nothing.
		assertTrue(returnsWithin(20, () -> {
			push.process();
			return null;
		}));
		assertEquals(10, mongo("api_sms_arrive").count());
	}

	@Test
	public void aReportWithAShortMobileIsMovedAside() throws Exception {
		MdnProvinceUtil.init();
		answer = "{\"code\":0}";
		sp("3704", "31", BASE + "/wz", "");
		// A three-digit mobile has no province entry. It alone goes to api_sms_arrive_again, and
		// only the other report is posted.
		report("3704", "138", "0", "DELIVRD");
		report("3704", "13800138000", "0", "DELIVRD");
		start(new WeiZongReportPushJSONThread(load("3704")));
		assertEquals(1, JSON.parseArray(next().body).size());
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
		assertEquals("138", mongo("api_sms_arrive_again").findOne().get("MDN"));
	}
}
