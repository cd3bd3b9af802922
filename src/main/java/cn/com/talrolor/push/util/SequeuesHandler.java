package cn.com.talrolor.push.util;

import cn.hutool.core.util.IdUtil;

/**
 * Unique ids for requests and messages.
 */
public class SequeuesHandler {

	public static String nextId() {
		return IdUtil.getSnowflakeNextIdStr();
	}
}
