package cn.com.talrolor.push.util;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Util {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String getMD5(String text) {
		return DigestUtils.md5Hex(text == null ? "" : text);
	}
}
