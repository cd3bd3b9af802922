/*
 * Checks the ZhongYuan report push. flowId and msgId come from a JSON SN, the data block is
 * signed, and the reports are deleted on code "0000000". A report whose SN is not JSON is deleted
 * unsent. An unreachable endpoint leaves the report and still ends the round, and a bad arrival
 * time moves the report to api_sms_arrive_again.
 */
package cn.com.talrolor.push.zhongyuanxiaojing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.junit.Test;

public class ZhongYuanReportPushJSONThreadTest extends PushTestSupport {

	@Test
	public void postsSignedReportFromTheSnHeaderAndDeletesOnSuccessCode() throws Exception {
		answer = "{\"code\":\"0000000\"}";
		sp("3801", "32", BASE + "/zy", "");
		report("3801", "13800138000", "0", "DELIVRD");
		// The SN is a JSON object. Its flowId heads the body and its msgId goes into each
		// reportList entry.
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "3801"), new BasicDBObject("$set",
				new BasicDBObject("SN", "{\"flowId\":\"F1\",\"sysId\":\"S\",\"msgId\":\"M7\",\"channelNo\":\"C\",\"version\":\"1\"}")));
		start(new ZhongYuanReportPushJSONThread(load("3801")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals("F1", body.getString("flowId"));
		JSONObject data = body.getJSONObject("data");
		// The sign is built as for replies: MD5 of the SPID, the timestamp and the MD5 of the
		// password.
		assertEquals(MD5Util.getMD5("3801" + data.getString("timestamp") + MD5Util.getMD5("pwd")), data.getString("sign"));
		assertEquals("M7", data.getJSONArray("reportList").getJSONObject(0).getString("msgId"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void reportWithoutJsonSnIsDroppedUnsent() throws Exception {
		sp("3802", "32", BASE + "/zy", "");
		// The report keeps its plain SN. Since that is not JSON, the report is removed and nothing
		// is posted within a second.
		report("3802", "13800138000", "0", "DELIVRD");
		start(new ZhongYuanReportPushJSONThread(load("3802")));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
		assertEquals(null, nextWithin(1));
	}

	@Test
	public void anUnreachableEndpointEndsTheRound() throws Exception {
		// Port 1 on the loopback address is closed, so the post fails. process() must still return
		// within 20 seconds, and the report stays.
		sp("3803", "32", "http://127.0.0.1:1/zy", "");
		report("3803", "13800138000", "0", "DELIVRD");
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "3803"), new BasicDBObject("$set", new BasicDBObject("SN", "{\"msgId\":\"M7\"}")));
		ZhongYuanReportPushJSONThread push = new ZhongYuanReportPushJSONThread(load("3803"));
		assertTrue(returnsWithin(20, () -> {
			push.process();
			return null;
		}));
		assertEquals(1, mongo("api_sms_arrive").count());
	}

	@Test
	public void aReportWithABadArrivalTimeIsMovedAside() throws Exception {
		sp("3804", "32", BASE + "/zy", "");
		report("3804", "13800138000", "0", "DELIVRD");
		// An ARRIVE_TIME that cannot be parsed sends the report to api_sms_arrive_again, even
		// though its SN is valid JSON.
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "3804"), new BasicDBObject("$set",
				new BasicDBObject("SN", "{\"msgId\":\"M7\"}").append("ARRIVE_TIME", "bad")));
		start(new ZhongYuanReportPushJSONThread(load("3804")));
		assertTrue(eventually(() -> mongo("api_sms_arrive_again").count() == 1 && mongo("api_sms_arrive").count() == 0));
	}
}
