package cn.com.talrolor.push.xinfei;

import cn.com.talrolor.push.util.MD5Util;

import cn.hutool.crypto.SecureUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * bizContent is AES/ECB/PKCS5Padding Base64 under the sign key's bytes; the sign is the upper-case
 * MD5 of the fields sorted by name as k=v joined by &amp;, followed by &amp;key=signKey.
 */
public class XinFeiUtil {

	public static String encrypt(String content, String key) {
		return SecureUtil.aes(key.getBytes(StandardCharsets.UTF_8)).encryptBase64(content, StandardCharsets.UTF_8);
	}

	public static String decrypt(String content, String key) {
		return SecureUtil.aes(key.getBytes(StandardCharsets.UTF_8)).decryptStr(content, StandardCharsets.UTF_8);
	}

	public static String generateSign(Map<String, String> params, String key) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			text.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		return MD5Util.getMD5(text.append("key=").append(key).toString()).toUpperCase();
	}
}
