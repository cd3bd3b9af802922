/*
 * Base class for the push-thread tests. Before each test it starts the local MongoDB server and
 * the HTTP receiver on port 18090 if they are not already up, empties the SQL tables and Mongo
 * collections, and resets the canned answer. Tests seed data with sp, reply, report and sql, pass
 * a thread to start, read what it posted through next or nextWithin, and poll the database with
 * eventually. After each test the started thread's close method is called by reflection. Server,
 * queue, Mongo client and answer are static, so every test class in the JVM shares them.
 */
package cn.com.talrolor.push;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SpInfoDAO;
import cn.com.talrolor.push.util.DbUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import standin.MongoStandIn;

/**
 * Shared fixtures: the SQL schema, the MongoDB stand-in, and an HTTP receiver on
 * 127.0.0.1:18090 that records each request and answers with {@link #answer}.
 */
public abstract class PushTestSupport {

	/**
	 * Root URL of the receiver; tests append a path, which comes back in Request.path.
	 */
	public static final String BASE = "http://127.0.0.1:18090";

	/**
	 * One request captured by the receiver: raw URI, headers and the body decoded as UTF-8.
	 */
	public static class Request {
		public String path;
		public Map<String, java.util.List<String>> headers;
		public String body;

		/** One field of a form body, URL-decoded. */
		public String form(String name) throws Exception {
			// Splits the body on & and then on the first = only, so a value that contains = stays
			// whole; returns the first field with that name, or null when no field matches.
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].equals(name)) {
					return URLDecoder.decode(kv[1], "utf-8");
				}
			}
			return null;
		}

		public String header(String name) {
			// The map is the exchange's Headers object, which normalises key case, so lookups
			// ignore case; only the first value of a header is returned.
			return headers.get(name) == null ? null : headers.get(name).get(0);
		}
	}

	private static HttpServer server;
	/**
	 * The server's threads put requests in and test threads take them out; the blocking queue
	 * hands them over and lets next() wait.
	 */
	private static final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
	/**
	 * volatile because the handler reads it on a server thread while tests set it; prepare()
	 * resets it to "success" before each test.
	 */
	protected static volatile String answer = "success";
	private static boolean mongoStarted;

	protected Thread thread;

	@Before
	public void prepare() throws Exception {
		// The start is tried once per JVM. A failure is swallowed because a server may already be
		// listening, and the flag is set either way.
		if (!mongoStarted) {
			try {
				MongoStandIn.start();
			} catch (Exception e) {
				// already served by the launcher that .ci/run starts
			}
			mongoStarted = true;
		}
		// Created once and never stopped, so the port stays bound for every later test.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
			server.createContext("/", exchange -> {
				Request request = new Request();
				// The URI text includes any query string as sent.
				request.path = exchange.getRequestURI().toString();
				request.headers = exchange.getRequestHeaders();
				try (InputStream in = exchange.getRequestBody()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// InputStream.transferTo requires Java 9 or later.
					in.transferTo(out);
					request.body = out.toString("utf-8");
				}
				// The request is queued before the answer is written, so a test that has already
				// taken it from next() may still be ahead of the thread's handling of the
				// response.
				requests.add(request);
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				// The status is always 200 with the canned body; tests choose success or failure
				// only through the body text.
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			});
			server.start();
		}
		// Clearing here drops requests left behind by an earlier test's thread.
		requests.clear();
		answer = "success";
		// Deletes every row in these tables so counts and ids start clean; tables not listed, such
		// as kp_template_remote, keep their rows unless a test clears them.
		for (String table : new String[] { "sms_sp_info", "sms_sp_user_info", "sms_api_setting", "sms_reply_record",
				"sms_arrive", "template_local", "yue_xin_report", "sign_local", "sign_remote", "pingan_channel_pool", "sms_submit" }) {
			sql("delete from " + table);
		}
		// An empty query matches every document, so each collection is emptied.
		mongo("api_sms_arrive").remove(new BasicDBObject());
		mongo("batch_api_sms_arrive").remove(new BasicDBObject());
		mongo("api_sms_arrive_again").remove(new BasicDBObject());
	}

	@After
	public void stopThread() throws Exception {
		if (thread != null) {
			// close is found by reflection because Thread has no close method; a thread class
			// without a public close makes this throw and fails the test. Only the thread passed
			// to start last is closed.
			thread.getClass().getMethod("close").invoke(thread);
		}
	}

	/** An SP that passes SpInfoDAO.getApiSP, with the given code and URLs. */
	protected static void sp(String spId, String code, String reportUrl, String replyUrl) throws Exception {
		// Seeds an SP with status 1, is_lock 1 and callmdn '1', a role-0 user "user" with password
		// "pwd", and an API setting with PUSH_FLAG 1 and the given code stored in PUSH_BUYUN.
		// Several tests put JSON keys rather than a URL in the URL columns.
		sql("insert into sms_sp_info(id,status,is_lock,channel_callmdn) values(?,1,1,'1')", spId);
		sql("insert into sms_sp_user_info(SP_ID,role_id,username,pawd) values(?,0,'user','pwd')", spId);
		sql("insert into sms_api_setting(SP_ID,REPORT_URL,REPLY_URL,PUSH_FLAG,PUSH_BUYUN) values(?,?,?,1,?)", spId,
				reportUrl, replyUrl, code);
	}

	/** The SP as MainThread reads it. */
	protected static SpInfo load(String spId) {
		return SpInfoDAO.getApiSP().get(spId);
	}

	/**
	 * Each call opens its own connection from DbUtil; the return value is the update count.
	 */
	protected static int sql(String sql, Object... args) throws Exception {
		try (Connection conn = DbUtil.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				stmt.setObject(i + 1, args[i]);
			}
			return stmt.executeUpdate();
		}
	}

	protected static String value(String sql, Object... args) throws Exception {
		try (Connection conn = DbUtil.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				stmt.setObject(i + 1, args[i]);
			}
			ResultSet rs = stmt.executeQuery();
			// Only the first column of the first row is returned, as a string; null when the query
			// finds no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static MongoClient mongoClient;

	protected static DBCollection mongo(String collection) {
		if (mongoClient == null) {
			// Created on first use and kept for the JVM; every collection comes from the "sms"
			// database.
			mongoClient = new MongoClient("127.0.0.1", 27017);
		}
		return mongoClient.getDB("sms").getCollection(collection);
	}

	/** A delivery report as the gateway stores it in api_sms_arrive. */
	protected static BasicDBObject report(String spId, String mdn, String result, String desc) {
		// Fixed task id T1, sequence SN1, arrival and send times, and caller number 10690001,
		// which the tests assert on; for example, BuYun expects "T1,<arrive
		// time>,<mdn>,DELIVRD||".
		BasicDBObject report = new BasicDBObject("SPID", spId).append("MDN", mdn).append("RESULT", result)
				.append("TASKID", "T1").append("DESC", desc).append("ARRIVE_TIME", "20261217120000")
				.append("SENDTIME", "20261217115959").append("CALLMDN", "10690001").append("SN", "SN1").append("SIZES", "1").append("NUM", "1");
		mongo("api_sms_arrive").insert(report);
		return report;
	}

	protected static int reply(String spId, String mobile, String content) throws Exception {
		// callmdn '10690001', subport '01' and TASK_ID '100' are the values the reply tests
		// expect, such as ChuangHe's "hi|01|..." and HN's sms_submit taskid '100'.
		sql("insert into sms_reply_record(sp_id,callmdn,mobile,content,subport,TASK_ID) values(?,'10690001',?,?,'01','100')",
				spId, mobile, content);
		// max(id) taken right after the insert gives the new row's id, as long as no other insert
		// comes in between.
		return Integer.parseInt(value("select max(id) from sms_reply_record"));
	}

	protected static Request next() throws Exception {
		// Waits up to 20 seconds and returns null on timeout.
		return requests.poll(20, TimeUnit.SECONDS);
	}

	protected static Request nextWithin(long seconds) throws Exception {
		return requests.poll(seconds, TimeUnit.SECONDS);
	}

	/** Waits until the check holds, for at most ten seconds. */
	protected static boolean eventually(java.util.concurrent.Callable<Boolean> check) throws Exception {
		// 100 tries 100 ms apart make up the ten seconds; an exception thrown by the check
		// propagates at once.
		for (int i = 0; i < 100; i++) {
			if (check.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** Whether the step returns within the given seconds; it runs on a daemon thread. */
	protected static boolean returnsWithin(long seconds, java.util.concurrent.Callable<?> step) throws Exception {
		// Exceptions from the step are printed, not rethrown, so a step that throws still counts
		// as having returned.
		Thread runner = new Thread(() -> {
			try {
				step.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		runner.setDaemon(true);
		runner.start();
		// After the timed join, a runner that is still alive means the step has not returned;
		// because it is a daemon, it does not keep the JVM running.
		runner.join(seconds * 1000);
		return !runner.isAlive();
	}

	protected <T extends Thread> T start(T pushThread) {
		// Stored before start so stopThread closes the thread even when a later assertion fails.
		thread = pushThread;
		pushThread.start();
		return pushThread;
	}
}
