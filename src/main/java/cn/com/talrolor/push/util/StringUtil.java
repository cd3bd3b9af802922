package cn.com.talrolor.push.util;

import com.alibaba.fastjson.JSON;

public class StringUtil {

	public static boolean isNullOrEmpty(String str) {
		return str == null || "".equals(str.trim()) || "null".equalsIgnoreCase(str.trim());
	}

	/**
	 * True when the text parses as a JSON object or array.
	 */
	public static boolean isValidJson(String str) {
		try {
			Object obj = JSON.parse(str);
			return obj instanceof com.alibaba.fastjson.JSONObject || obj instanceof com.alibaba.fastjson.JSONArray;
		} catch (Exception e) {
			return false;
		}
	}
}
