/*
 * Loads system.properties from the classpath as UTF-8 into one static Properties table when the
 * class initialises, and every getter reads from that table. A load failure is only logged, so
 * afterwards every getter returns null or its default.
 */
package cn.com.talrolor.push.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the settings file system.properties from the classpath once, when the class loads.
 */
public class SystemMessage {

	private static final Logger logger = LoggerFactory.getLogger(SystemMessage.class);

	/**
	 * Shared by all getters and filled only by the static block, so values never change after
	 * class loading.
	 */
	private static Properties props = new Properties();

	static {
		try (InputStream in = SystemMessage.class.getClassLoader().getResourceAsStream("system.properties")) {
			// The UTF-8 reader lets non-ASCII values load correctly; Properties.load on a raw
			// stream would read ISO-8859-1. When the file is absent the stream is null, the reader
			// constructor throws, and the catch logs it.
			props.load(new InputStreamReader(in, "utf-8"));
		} catch (Exception e) {
			logger.error("load system.properties error", e);
		}
	}

	public static String getString(String key) {
		return props.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public static int getInteger(String key, int defaultValue) {
		String value = props.getProperty(key);
		// A missing or blank value returns the default; " 30 " is trimmed and gives 30, while
		// "abc" throws NumberFormatException.
		return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
	}
}
