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
		MdnProvinceUtil.init();
		answer = "{\"code\":0}";
		sp("3701", "31", BASE + "/wz", "");
		report("3701", "13800138000", "0", "DELIVRD");
		report("3701", "13012340000", "0", "DELIVRD");
		report("3701", "18912340000", "0", "DELIVRD");
		start(new WeiZongReportPushJSONThread(load("3701")));
		JSONArray reports = JSON.parseArray(next().body);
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
}
