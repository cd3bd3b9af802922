/*
 * Checks that JingDongYunMmsReplyPushThread splits its reply setting at the comma into a reply URL
 * and a template-status URL. It posts the reply as a mos record and a passed template as status
 * "0". It then records 推送成功 as the reply's reason and sets the template's mms_notify_flag_ key in
 * Redis to 1.
 */
package cn.com.talrolor.push.jingdongyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class JingDongYunMmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void pushesRepliesAndTemplateStatusToTheirTwoUrls() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("7101", "24", "", BASE + "/jdy/mo," + BASE + "/jdy/tpl");
		int id = reply("7101", "13800138000", "hi");
		// A nanoTime suffix gives each run a fresh template id, so a flag left in Redis by an
		// earlier run cannot make the last check pass.
		String mmsId = "jd" + System.nanoTime();
		sql("insert into template_local(id,spid,status) values(?,'7101',1)", mmsId);
		start(new JingDongYunMmsReplyPushThread(load("7101")));
		// Requests are taken in order: the reply post on the first URL, then the template post on
		// the second.
		Request mo = next();
		assertEquals("/jdy/mo", mo.path);
		JSONObject record = JSON.parseObject(mo.body).getJSONArray("mos").getJSONObject(0);
		assertEquals("13800138000", record.getString("phone"));
		assertEquals("01", record.getString("subId"));
		Request tpl = next();
		assertEquals("/jdy/tpl", tpl.path);
		assertEquals(mmsId, JSON.parseObject(tpl.body).getString("templateCode"));
		assertEquals("0", JSON.parseObject(tpl.body).getString("status"));
		// The reason is read once, after the template post, by which time the reply has already
		// been handled.
		assertEquals("推送成功", value("select reason from sms_reply_record where id=?", id));
		assertTrue(eventually(() -> "1".equals(JedisUtil.get("mms_notify_flag_" + mmsId))));
	}
}
