package cn.com.talrolor.push.cainiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class CainiaoReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsSignedReplyToTheUrlInTheSettingsAndMarksIt() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("7301", "27", "", "http{\"spId\":\"7301\",\"loginName\":\"cn\",\"apiPwd\":\"k\",\"replyUrl\":\"" + BASE + "/cainiao/mo\"}");
		int id = reply("7301", "13800138000", "hi");
		start(new CainiaoReplyPushThread(load("7301")));
		Request request = next();
		assertEquals("/cainiao/mo", request.path);
		JSONObject body = JSON.parseObject(request.body);
		assertEquals("13800138000", body.getString("phoneNumber"));
		assertEquals("7301@@cn", body.getString("supplier"));
		assertTrue(body.getString("signature").length() > 0);
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
