/*
 * Runs PinganReportPushThread over report rows for spId 2701 and checks the JSON reportList it
 * posts. It also checks what happens afterwards: a code 0 answer deletes the row from
 * api_sms_arrive, while any other answer keeps it and queues the status code for a later push. The
 * Clientid header comes from the account pushed before each test.
 */
package cn.com.talrolor.push.pingan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.junit.Before;
import org.junit.Test;

public class PinganReportPushThreadTest extends PushTestSupport {

	@Before
	public void account() throws Exception {
		// The account's clientId cid is what the Clientid header must carry.
		JedisUtil.lpush("p_a_account", "{\"spId\":\"2701\",\"clientId\":\"cid\",\"clientSecret\":\"sec\"}");
	}

	@Test
	public void deliveredReportCarriesOperatorTypeAndSubmitTime() throws Exception {
		answer = "{\"code\":\"0\"}";
		// The third argument is the report URL and the fourth the reply URL, so this spId gets a
		// report endpoint and no reply endpoint.
		sp("2701", "8", BASE + "/pingan/report", "");
		// A result of 0 with DELIVRD must come out as resultCodeType 1, and this mobile as
		// gatewayType 1.
		report("2701", "13800138000", "0", "DELIVRD");
		start(new PinganReportPushThread(load("2701")));
		Request request = next();
		assertEquals("cid", request.header("Clientid"));
		JSONObject item = JSON.parseObject(request.body).getJSONArray("reportList").getJSONObject(0);
		assertEquals(1, item.getIntValue("resultCodeType"));
		assertEquals("1", item.getString("gatewayType"));
		assertEquals("2026-12-17 11:59:59", item.getString("submitTime"));
		assertEquals("10690001", item.getString("realSpNumber"));
		// The code 0 answer deletes the posted row, leaving the collection empty.
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}

	@Test
	public void failedReportQueuesItsStatusCodeAndStaysWithoutCodeZero() throws Exception {
		answer = "{\"code\":\"9\"}";
		sp("2701", "8", BASE + "/pingan/report", "");
		// The hash field holds an empty string rather than 1, so UNDELIV for 2701 still counts as
		// not yet pushed and gets queued.
		JedisUtil.hset("pingan_status_code_pushed_mq", "UNDELIV_2701", "");
		report("2701", "13010001000", "2", "UNDELIV");
		start(new PinganReportPushThread(load("2701")));
		assertEquals(2, JSON.parseObject(next().body).getJSONArray("reportList").getJSONObject(0).getIntValue("resultCodeType"));
		// The queued message carries the code, otype taken from the result 2, and the spId, with
		// keys in alphabetical order.
		assertEquals("{\"code\":\"UNDELIV\",\"otype\":\"2\",\"spId\":\"2701\"}", JedisUtil.rpop("p_s_code_wait_push_prefix_2701"));
		// Code 9 is not a success, so the row stays in api_sms_arrive.
		assertEquals(1, mongo("api_sms_arrive").count());
	}

	@Test
	public void aReportWithoutSubmitTimeDoesNotHoldBackTheOthers() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("2701", "8", BASE + "/pingan/report", "");
		// This row has no SN and no submit time. The post must still go out with only the full
		// report, whose sequenceId is SN1.
		mongo("api_sms_arrive").insert(new BasicDBObject("SPID", "2701").append("MDN", "13800138001").append("RESULT", "0")
				.append("TASKID", "T0").append("DESC", "DELIVRD").append("ARRIVE_TIME", "20261217120000").append("SIZES", "1"));
		report("2701", "13800138000", "0", "DELIVRD");
		start(new PinganReportPushThread(load("2701")));
		JSONArray items = JSON.parseObject(next().body).getJSONArray("reportList");
		assertEquals(1, items.size());
		assertEquals("SN1", items.getJSONObject(0).getString("sequenceId"));
	}
}
