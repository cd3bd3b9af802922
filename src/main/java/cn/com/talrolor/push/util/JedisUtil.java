/*
 * Wraps a shared JedisPool: each call borrows a connection, selects a database, runs one command
 * and returns the connection through try-with-resources. Most methods use redis_db; the list
 * methods that take an int db use that database instead. lRange parses each list item from JSON
 * into the given class.
 */
package cn.com.talrolor.push.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis access over a pool built from the redis_* settings. The forms without a db argument use
 * the database redis_db.
 */
public class JedisUtil {

	private static JedisPool pool = new JedisPool(new JedisPoolConfig(), SystemMessage.getString("redis_host", "127.0.0.1"),
			SystemMessage.getInteger("redis_port", 6379), 5000, SystemMessage.getString("redis_password"));

	/**
	 * Read once at class load; changing the setting later has no effect.
	 */
	private static int defaultDb = SystemMessage.getInteger("redis_db", 0);

	private static Jedis jedis(int db) {
		Jedis jedis = pool.getResource();
		// Selects db on each borrow, so the command runs in the requested database whatever the
		// connection used before.
		jedis.select(db);
		return jedis;
	}

	public static String get(String key) {
		try (Jedis jedis = jedis(defaultDb)) {
			return jedis.get(key);
		}
	}

	public static String set(String key, String value) {
		try (Jedis jedis = jedis(defaultDb)) {
			return jedis.set(key, value);
		}
	}

	public static String set(String key, String value, long timeout, TimeUnit unit) {
		try (Jedis jedis = jedis(defaultDb)) {
			// psetex takes milliseconds, so the timeout is converted with unit: 5 and SECONDS give
			// 5000 ms.
			return jedis.psetex(key, unit.toMillis(timeout), value);
		}
	}

	public static Long expire(String key, int seconds) {
		try (Jedis jedis = jedis(defaultDb)) {
			return jedis.expire(key, seconds);
		}
	}

	public static String hget(String key, String field) {
		try (Jedis jedis = jedis(defaultDb)) {
			return jedis.hget(key, field);
		}
	}

	public static Long hset(String key, String field, String value) {
		try (Jedis jedis = jedis(defaultDb)) {
			return jedis.hset(key, field, value);
		}
	}

	/**
	 * Returns 0 for a missing key, as Redis LLEN does.
	 */
	public static Long llen(int db, String key) {
		try (Jedis jedis = jedis(db)) {
			return jedis.llen(key);
		}
	}

	/**
	 * Adds at the head; with rpop taking from the tail, the list runs first in, first out.
	 */
	public static Long lpush(int db, String key, String value) {
		try (Jedis jedis = jedis(db)) {
			return jedis.lpush(key, value);
		}
	}

	public static Long lpush(String key, String... values) {
		try (Jedis jedis = jedis(defaultDb)) {
			return jedis.lpush(key, values);
		}
	}

	/**
	 * Returns null when the list is empty or missing.
	 */
	public static String rpop(int db, String key) {
		try (Jedis jedis = jedis(db)) {
			return jedis.rpop(key);
		}
	}

	public static String rpop(String key) {
		return rpop(defaultDb, key);
	}

	/**
	 * Each item of the list is JSON of clazz.
	 */
	public static <T> List<T> lRange(String key, long start, long end, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		try (Jedis jedis = jedis(defaultDb)) {
			// start and end are inclusive Redis indexes; 0 and -1 read the whole list, and a
			// missing key gives an empty result.
			for (String item : jedis.lrange(key, start, end)) {
				// An item that isn't valid JSON makes parseObject throw, and the whole call fails.
				list.add(JSON.parseObject(item, clazz));
			}
		}
		return list;
	}
}
