/*
 * Runs MainThread over four SPs that each have one MMS reply. It checks that each reply reaches
 * its own path in its own format: a form field replys, a JSON replys array, a JSON content at a
 * gateway path built from the env inside mms_reply_url, and a JSON content at a plain
 * mms_reply_url. It then checks that no reply row is left with status 0, and that a later pass
 * keeps the same thread objects in the static mms_reply_map.
 */
package cn.com.talrolor.push.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * MMS replies as MainThread starts their threads: from the SP's mms_reply_url, or from the
 * settings' reply_url_<spId> (form) and reply_url_j_<spId> (JSON).
 */
public class MmsReplyPushTest extends PushTestSupport {

	@Test
	public void mmsRepliesReachTheirUrlsInEachFormat() throws Exception {
		// One answer carries the success keys of every format at once, because the same answer is
		// given to all four SPs.
		answer = "{\"result_code\":\"OK\",\"code\":\"0\",\"result\":\"success\"}";
		sp("9601", "6", "", "");
		sp("9602", "21", "", "");
		sp("9603", "36", "", "");
		// This mms_reply_url is "http" followed by a JSON object of access key, secret key and
		// env; env "test" shows up in the expected path /mms_ants/test/gateway.do.
		sql("update sms_api_setting set mms_reply_url=? where SP_ID='9603'", "http{\"access_key\":\"ak\",\"secret_key\":\"sk\",\"env\":\"test\"}");
		sp("9604", "30", "", "");
		sql("update sms_api_setting set mms_reply_url=? where SP_ID='9604'", BASE + "/mms/lingyang");
		int form = reply("9601", "13800138000", "form reply");
		reply("9602", "13800138000", "json reply");
		reply("9603", "13800138000", "ants reply");
		reply("9604", "13800138000", "lingyang reply");
		MainThread mainThread = new MainThread();
		mainThread.setDaemon(true);
		mainThread.start();
		// The four SP threads post in no fixed order, so requests are keyed by path.
		Map<String, Request> byPath = new HashMap<String, Request>();
		for (int i = 0; i < 4; i++) {
			Request request = next();
			assertNotNull(request);
			byPath.put(request.path, request);
		}
		assertEquals("form reply", JSON.parseArray(byPath.get("/mms/form").form("replys")).getJSONObject(0).getString("content"));
		assertEquals("json reply", JSON.parseObject(byPath.get("/mms/json").body).getJSONArray("replys").getJSONObject(0).getString("content"));
		assertEquals("ants reply", JSON.parseObject(byPath.get("/mms_ants/test/gateway.do").body).getString("content"));
		assertEquals("lingyang reply", JSON.parseObject(byPath.get("/mms/lingyang").body).getString("content"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", form))));
		// A status 0 count of "0" means no reply row in the table is still waiting to be pushed.
		assertTrue(eventually(() -> "0".equals(value("select count(*) from sms_reply_record where status=0"))));
		Field field = MainThread.class.getDeclaredField("mms_reply_map");
		field.setAccessible(true);
		Map<?, ?> threads = (Map<?, ?>) field.get(null);
		Object formThread = threads.get("9601");
		Object jsonThread = threads.get("9602");
		// the next pass keeps the threads started on the settings' URLs
		Thread.sleep(33000);
		// assertSame, not equals: a restarted thread would be a different object.
		assertSame(formThread, threads.get("9601"));
		assertSame(jsonThread, threads.get("9602"));
	}
}
