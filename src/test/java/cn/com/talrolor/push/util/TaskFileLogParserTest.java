/*
 * Checks TaskFileLogParser on a topic directory holding two files. Only the file untouched for two
 * minutes is read, and each of its lines is pushed to the Redis list named after the topic in
 * database 0. The file that was just written is not consumed.
 */
package cn.com.talrolor.push.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class TaskFileLogParserTest {

	@Test
	public void linesOfAFinishedTaskFileLandInTheRedisList() throws Exception {
		// The nanoTime suffix gives each run its own directory and Redis list, so lines from
		// earlier runs cannot be counted.
		String topic = "im_task_test_" + System.nanoTime();
		File dir = new File("target/task_log/" + topic);
		dir.mkdirs();
		File finished = new File(dir, "im_task_1.log");
		Files.write(finished.toPath(), "line1\nline2\n".getBytes(StandardCharsets.UTF_8));
		// Backdating the file by two minutes marks it as finished. The other file has just been
		// written and counts as still open.
		finished.setLastModified(System.currentTimeMillis() - 120000);
		File writing = new File(dir, "im_task_2.log");
		Files.write(writing.toPath(), "still open\n".getBytes(StandardCharsets.UTF_8));
		TaskFileLogParser parser = new TaskFileLogParser(topic, "target/task_log");
		parser.setDaemon(true);
		parser.start();
		// Polls up to 100 times at 100 ms, about ten seconds, until both lines have arrived.
		for (int i = 0; i < 100 && JedisUtil.llen(0, topic) < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(Long.valueOf(2), JedisUtil.llen(0, topic));
		// The right end of the list holds line1, so rpop returns the lines in file order.
		assertEquals("line1", JedisUtil.rpop(0, topic));
		assertTrue(writing.exists());
	}
}
