/*
 * Keeps a running count of pushed records per SP in one process-wide instance and, on each
 * reported batch, logs that SP's total and its average rate since the instance was created.
 */
package cn.com.talrolor.push.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the records pushed per SP and logs the running total with each request.
 */
public class HttpSpeedContainerUtil {

	private static final Logger logger = LoggerFactory.getLogger(HttpSpeedContainerUtil.class);

	private static final HttpSpeedContainerUtil instance = new HttpSpeedContainerUtil();

	/**
	 * Keyed by spId; counts grow for the life of the process and are never reset.
	 */
	private final Map<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();

	/**
	 * Set when the single instance is built during class initialization.
	 */
	private final long start = System.currentTimeMillis();

	public static HttpSpeedContainerUtil getInstance() {
		return instance;
	}

	public void httpRequestSpeedSummary(String spId, int size) {
		// computeIfAbsent with an AtomicLong keeps concurrent calls for the same spId from losing
		// counts.
		long total = counts.computeIfAbsent(spId, k -> new AtomicLong()).addAndGet(size);
		// Whole seconds, at least 1 to avoid dividing by zero: 500 records after 0.4 s log 500/s,
		// and after 4.9 s log 125/s.
		long seconds = Math.max(1, (System.currentTimeMillis() - start) / 1000);
		logger.info("spId:" + spId + ",pushed:" + total + ",speed:" + (total / seconds) + "/s");
	}
}
