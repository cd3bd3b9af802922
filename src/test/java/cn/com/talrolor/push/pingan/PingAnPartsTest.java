/*
 * Drives the PingAn workers against the test endpoint: the channel-pool thread, the channel-check
 * job, the status-code push thread and the yace Redis consumer. Each test seeds Redis lists or SQL
 * rows, starts one worker, takes the captured request with next(), and checks its path, headers
 * and JSON body. All tests share the accounts and pool rows set up in account(), so clientIds and
 * channel values in the assertions come from there.
 */
package cn.com.talrolor.push.pingan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.pingan.yace.PinganYaceRedisMqConsumer;
import cn.com.talrolor.push.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class PingAnPartsTest extends PushTestSupport {

	/**
	 * Runs before every test. It sets the answer the endpoint returns to code 0 and pushes two
	 * accounts, 6101 with cid and 6102 with cid2. It also adds one channel-pool row per spId,
	 * dated a day before now, which the channel-pool thread and the job read.
	 */
	@Before
	public void account() throws Exception {
		answer = "{\"code\":\"0\"}";
		JedisUtil.lpush("p_a_account", "{\"spId\":\"6101\",\"clientId\":\"cid\",\"clientSecret\":\"sec\"}",
				"{\"spId\":\"6102\",\"clientId\":\"cid2\",\"clientSecret\":\"sec2\"}");
		sql("insert into pingan_channel_pool values('p1','6101','acc','1','1069','sign','gd',date_sub(now(), interval 1 day),'1','0','gd')");
		sql("insert into pingan_channel_pool values('p2','6102','acc2','2','1070','sign2','bj',date_sub(now(), interval 1 day),'1','0','bj')");
	}

	@Test
	public void channelPoolThreadPostsTheRowsOfAPoppedId() throws Exception {
		// The thread pops this id, so realSPNumber 1069 and signName sign must come from the p1
		// row, not the p2 row.
		JedisUtil.lpush("pingan_channel_pool", "p1");
		PingAnThread pingAnThread = new PingAnThread();
		// Daemon so a worker still looping after the assertions cannot keep the test JVM alive.
		pingAnThread.setDaemon(true);
		pingAnThread.start();
		Request request = next();
		assertEquals("/pingan/channelPool", request.path);
		assertEquals("cid", request.header("Clientid"));
		JSONObject message = JSON.parseObject(request.body).getJSONArray("messages").getJSONObject(0);
		assertEquals("1069", message.getString("realSPNumber"));
		assertEquals("sign", message.getString("signName"));
	}

	@Test
	public void midnightJobPostsEverySpIdGroup() throws Exception {
		// The job is run directly with a null context. It posts one check per spId group, and
		// account() creates two groups, so exactly two requests are read.
		new PingAnJob().execute(null);
		// The two groups may be posted in either order, so the Clientid headers are gathered into
		// a set rather than compared in sequence.
		Set<String> clients = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			Request request = next();
			assertEquals("/pingan/channelPoolCheck", request.path);
			assertNotNull(JSON.parseObject(request.body).getString("requestId"));
			clients.add(request.header("Clientid"));
		}
		assertTrue(clients.contains("cid") && clients.contains("cid2"));
	}

	@Test
	public void statusCodeReachesItsUrlAndDeliveredIsRemembered() throws Exception {
		// Clearing the table makes DELIVRD the only known code, so the description arrived can
		// only come from this row.
		sql("delete from channel_errcode");
		sql("insert into channel_errcode values('DELIVRD','arrived','none')");
		// The queue name ends in the spId, and the message goes to Redis database 0, where the
		// status thread pops it.
		JedisUtil.lpush(0, "p_s_code_wait_push_prefix_6101", "{\"spId\":\"6101\",\"code\":\"DELIVRD\",\"otype\":\"1\"}");
		PinganStatusCodePushThead statusThread = new PinganStatusCodePushThead();
		statusThread.setDaemon(true);
		statusThread.start();
		Request request = next();
		assertEquals("/pingan/statusCode", request.path);
		JSONObject item = JSON.parseObject(request.body).getJSONArray("resultCodeList").getJSONObject(0);
		assertEquals("DELIVRD", item.getString("resultCode"));
		assertEquals("arrived", item.getString("resultDescription"));
		statusThread.close();
		// The remembered key joins code and spId with an underscore, DELIVRD_6101, and is checked
		// only after close() because it is set after the post.
		assertTrue(eventually(() -> "1".equals(JedisUtil.hget("pingan_status_code_pushed_mq", "DELIVRD_6101"))));
	}

	@Test
	public void yaceMessageReachesItsUrl() throws Exception {
		// The test only constructs the consumer and never starts it, yet the request arrives, so
		// construction alone begins consuming the named list.
		new PinganYaceRedisMqConsumer("pingan_yace_test");
		JedisUtil.lpush(0, "pingan_yace_test", "{\"sequenceId\":\"q1\",\"spNumber\":\"6101\"}");
		Request request = next();
		assertEquals("/pingan/yace", request.path);
		assertEquals("q1", JSON.parseObject(request.body).getJSONArray("reportList").getJSONObject(0).getString("sequenceId"));
	}

	@Test
	public void aStatusCodeWithoutSolutionIsPushedAndAFailedPushKeepsItsMessages() throws Exception {
		sql("delete from channel_errcode");
		// The solution column is an empty string here, and the item must then leave out the
		// solution key entirely.
		sql("insert into channel_errcode values('UNDELIV','bad','')");
		String topic = "p_s_code_wait_push_prefix_6102";
		String message = "{\"spId\":\"6102\",\"code\":\"UNDELIV\",\"otype\":\"1\"}";
		// Drains the queue so the single rpop at the end can only return the message pushed by
		// this test.
		while (JedisUtil.rpop(0, topic) != null) {
			// a message left by an earlier run
		}
		JedisUtil.lpush(0, topic, message);
		PinganStatusCodePushThead statusThread = new PinganStatusCodePushThead();
		statusThread.setDaemon(true);
		statusThread.start();
		JSONObject item = JSON.parseObject(next().body).getJSONArray("resultCodeList").getJSONObject(0);
		assertEquals("bad", item.getString("resultDescription"));
		assertFalse(item.containsKey("solution"));
		statusThread.close();

		// Overrides the status-code push URL for five seconds, so the second thread's post fails
		// while the first round above still used the normal URL.
		JedisUtil.set("pingan_status_code_push_url", "http://127.0.0.1:1/pingan/statusCode", 5, TimeUnit.SECONDS);
		JedisUtil.lpush(0, topic, message);
		PinganStatusCodePushThead failingThread = new PinganStatusCodePushThead();
		failingThread.setDaemon(true);
		failingThread.start();
		// Gives the failing thread two seconds to take the message and fail. rpop must then return
		// the same text, so a failed push puts the message back on the queue.
		Thread.sleep(2000);
		failingThread.close();
		assertEquals(message, JedisUtil.rpop(0, topic));
	}
}
