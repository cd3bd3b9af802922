package cn.com.talrolor.push.util;

import cn.hutool.crypto.SmUtil;

/**
 * SM3 digest (BouncyCastle through hutool), the seed of the SPs' SM4 keys.
 */
public class Sm4Util {

	public static String sm3(String text) {
		return SmUtil.sm3(text);
	}
}
