/*
 * Drives MainThread through one SP's life. It starts form report and reply threads, swaps both for
 * JSON threads when PUSH_BUYUN becomes 7, and when REPORT_URL is cleared removes and stops only
 * the report thread. The thread maps are private static fields read by reflection.
 */
package cn.com.talrolor.push.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.reply.SmsReplyPushJSONThread;
import cn.com.talrolor.push.reply.SmsReplyPushThread;
import cn.com.talrolor.push.report.SmsReportPushJSONThread;
import cn.com.talrolor.push.report.SmsReportPushThread;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class MainThreadTest extends PushTestSupport {

	/**
	 * get(null) works because the field is static; a missing name throws NoSuchFieldException.
	 */
	private static Map<?, ?> map(String name) throws Exception {
		Field field = MainThread.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Map<?, ?>) field.get(null);
	}

	/**
	 * Calls check every 100 ms, seconds*10 times, so within(10, ...) waits about ten seconds plus
	 * the time spent in check before giving up.
	 */
	private static boolean within(long seconds, java.util.concurrent.Callable<Boolean> check) throws Exception {
		for (long i = 0; i < seconds * 10; i++) {
			if (check.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void startsSwitchesAndClosesTheThreadsOfAnSp() throws Exception {
		sp("1001", "0", BASE + "/report", BASE + "/reply");
		MainThread mainThread = new MainThread();
		mainThread.setDaemon(true);
		mainThread.start();
		assertTrue(within(10, () -> map("report_map").get("1001") instanceof SmsReportPushThread
				&& map("reply_map").get("1001") instanceof SmsReplyPushThread));
		sql("update sms_api_setting set PUSH_BUYUN='7' where SP_ID='1001'");
		// Forty seconds leave room for a later MainThread pass to see the changed setting.
		assertTrue(within(40, () -> map("report_map").get("1001") instanceof SmsReportPushJSONThread
				&& map("reply_map").get("1001") instanceof SmsReplyPushJSONThread));
		// The report thread is taken before REPORT_URL is cleared, so it can still be joined once
		// the map has dropped it.
		Thread reportThread = (Thread) map("report_map").get("1001");
		assertNotNull(reportThread);
		sql("update sms_api_setting set REPORT_URL='' where SP_ID='1001'");
		assertTrue(within(40, () -> !map("report_map").containsKey("1001")));
		// Clearing REPORT_URL must leave the reply thread in place.
		assertTrue(map("reply_map").containsKey("1001"));
		reportThread.join(5000);
		assertFalse(reportThread.isAlive());
	}
}
