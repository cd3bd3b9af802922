/*
 * Checks that LingyangMmsTemplateStatusPushThread posts a rejected template (status 2) with its id
 * as submitSequenceNumber, state "2" and its stored reason as errorCode. It then sets the
 * template's Redis notify flag to 1.
 */
package cn.com.talrolor.push.lingyangMmsV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class LingyangMmsTemplateStatusPushThreadTest extends PushTestSupport {

	@Test
	public void postsTemplateStateAndFlagsIt() throws Exception {
		answer = "{\"result\":\"0\"}";
		sp("7501", "30", "", BASE + "/ly/tpl");
		// A nanoTime suffix keeps the Redis flag key unique per run.
		String mmsId = "ly" + System.nanoTime();
		sql("insert into template_local(id,spid,status,reason) values(?,'7501',2,'bad')", mmsId);
		start(new LingyangMmsTemplateStatusPushThread(load("7501")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals(mmsId, body.getString("submitSequenceNumber"));
		assertEquals("2", body.getString("state"));
		assertEquals("bad", body.getString("errorCode"));
		assertTrue(eventually(() -> "1".equals(JedisUtil.get("mms_notify_flag_" + mmsId))));
	}
}
