/*
 * Checks SCRMReplyPushThread. It turns reply rows into customers for the addCustomer call, using
 * the keys stored in the reply-URL slot. Each record is then marked by its position in the posted
 * list: index 0 as 1 when it is listed as a success, index 1 as 2 when it is listed as a failure.
 * A failure code marks the whole batch with the fixed failure reason.
 */
package cn.com.talrolor.push.scrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class SCRMReplyPushThreadTest extends PushTestSupport {

	/**
	 * An http prefix followed by JSON: corpId goes to the Corp_id header and userId to optUserId.
	 */
	private static final String KEYS = "http{\"corpId\":\"11\",\"appId\":\"app\",\"secret\":\"sec\",\"userId\":\"22\"}";

	@Test
	public void customersReachTheEcApiAndEachIsMarkedByItsIndex() throws Exception {
		// Index 0 succeeds and index 1 fails, and the indexes are positions in the posted list, in
		// the order the replies were added.
		answer = "{\"code\":200,\"data\":{\"successIdList\":[{\"index\":0}],\"failureList\":[{\"index\":1,\"msg\":\"dup\"}]}}";
		sp("7201", "26", "", KEYS);
		int first = reply("7201", "13800138000", "hi");
		int second = reply("7201", "13800138001", "again");
		// The first region holds a province and a city separated by a space, and the call value
		// starts with the city. The second region is a single name and is used whole.
		sql("update sms_reply_record set region='广东 深圳' where id=?", first);
		sql("update sms_reply_record set region='北京' where id=?", second);
		start(new SCRMReplyPushThread(load("7201")));
		Request request = next();
		assertEquals("/ec/customer/addCustomer", request.path);
		assertEquals("11", request.header("Corp_id"));
		JSONObject vo = JSON.parseObject(request.body);
		assertEquals(22, vo.getLongValue("optUserId"));
		JSONObject customer = vo.getJSONArray("list").getJSONObject(0);
		assertEquals("hi", customer.getString("name"));
		assertTrue(customer.getString("call").startsWith("深圳DH"));
		assertTrue(vo.getJSONArray("list").getJSONObject(1).getString("call").startsWith("北京DH"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", first))));
		assertTrue(eventually(() -> "2".equals(value("select status from sms_reply_record where id=?", second))));
	}

	@Test
	public void failureCodeMarksTheWholeBatchFailed() throws Exception {
		answer = "{\"code\":500}";
		sp("7202", "26", "", KEYS);
		int id = reply("7202", "13800138000", "hi");
		start(new SCRMReplyPushThread(load("7202")));
		next();
		// Code 500 is not 200, so the record gets the fixed failure text as its reason.
		assertTrue(eventually(() -> "推送失败！".equals(value("select reason from sms_reply_record where id=?", id))));
	}
}
