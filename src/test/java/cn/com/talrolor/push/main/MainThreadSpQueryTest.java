/*
 * Checks that when the SP table cannot be queried, a MainThread pass ends without printing
 * "MainThread error" to standard error.
 */
package cn.com.talrolor.push.main;

import static org.junit.Assert.assertFalse;

import cn.com.talrolor.push.PushTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainThreadSpQueryTest extends PushTestSupport {

	@Test
	public void aFailedSpQueryEndsThePassWithoutAnError() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Renaming the table makes the SP query fail. The finally block renames it back and
		// restores System.err even if starting the thread throws.
		sql("rename table sms_sp_user_info to sms_sp_user_info_off");
		try {
			System.setErr(new PrintStream(log, true));
			MainThread mainThread = new MainThread();
			mainThread.setDaemon(true);
			mainThread.start();
			// The pause gives a pass time to run while standard error goes into log.
			Thread.sleep(1500);
		} finally {
			System.setErr(err);
			sql("rename table sms_sp_user_info_off to sms_sp_user_info");
		}
		assertFalse(log.toString().contains("MainThread error"));
	}
}
