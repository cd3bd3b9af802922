// Stand-in for the EC customer SDK, which no registry here serves: the members SCRMReplyPushThread calls.
package com.ec.v2.config;

import java.io.InputStream;
import java.util.Properties;

public class Config {

	private static long corpId;
	private static String appId;
	private static String appSecret;

	public static void initConfig(long corpId, String appId, String appSecret) {
		Config.corpId = corpId;
		Config.appId = appId;
		Config.appSecret = appSecret;
	}

	public static long getCorpId() {
		return corpId;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getAppSecret() {
		return appSecret;
	}

	/**
	 * The API address, ec_api_url of the program's settings file.
	 */
	public static String getApiUrl() {
		Properties props = new Properties();
		try (InputStream in = Config.class.getClassLoader().getResourceAsStream("system.properties")) {
			props.load(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return props.getProperty("ec_api_url");
	}
}
