package cn.com.talrolor.push.shuhe;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.AES;

import java.nio.charset.StandardCharsets;

/**
 * AES/CBC/PKCS5Padding with the given key and IV texts; the result is Base64.
 */
public class ShuheUtil {

	public static String encryptText(String content, String aesKey, String aesIv) {
		return new AES(Mode.CBC, Padding.PKCS5Padding, aesKey.getBytes(StandardCharsets.UTF_8),
				aesIv.getBytes(StandardCharsets.UTF_8)).encryptBase64(content, StandardCharsets.UTF_8);
	}
}
