package cn.com.talrolor.push.util;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.AES;

import java.nio.charset.StandardCharsets;

/**
 * AES/CBC/PKCS5Padding with the key's bytes as both key and IV; the result is Base64.
 */
public class AESCBCUtil {

	public static String encrypt(String content, String key) {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		return new AES(Mode.CBC, Padding.PKCS5Padding, keyBytes, keyBytes).encryptBase64(content, StandardCharsets.UTF_8);
	}
}
