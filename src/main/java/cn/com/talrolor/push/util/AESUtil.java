package cn.com.talrolor.push.util;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

/**
 * AES/ECB/PKCS5Padding helpers of the push formats.
 */
public class AESUtil {

	/**
	 * The 128-bit key is generated from encodeRules as the seed of SHA1PRNG; the result is Base64.
	 */
	public static String aesEncode(String encodeRules, String content) {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(encodeRules.getBytes(StandardCharsets.UTF_8));
			generator.init(128, random);
			return SecureUtil.aes(generator.generateKey().getEncoded()).encryptBase64(content, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The key's UTF-8 bytes are the AES key (16, 24 or 32 bytes); the result is lower-case hex.
	 */
	public static String encry(String content, String key) {
		return SecureUtil.aes(key.getBytes(StandardCharsets.UTF_8)).encryptHex(content, StandardCharsets.UTF_8);
	}

	/**
	 * Upper-case hex of the text in the SMS data coding dc: 8 is UCS-2, 15 is GBK, others ASCII.
	 */
	public static String hexEncode(String text, int dc) {
		String charset = dc == 8 ? "UTF-16BE" : dc == 15 ? "GBK" : "US-ASCII";
		return HexUtil.encodeHexStr(text.getBytes(Charset.forName(charset)), false);
	}
}
