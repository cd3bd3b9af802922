package cn.com.talrolor.push.huizhong;

import cn.hutool.crypto.SecureUtil;

import java.nio.charset.StandardCharsets;

/**
 * The channel's AES/ECB/PKCS5Padding encryption with its key's bytes; the result is Base64.
 */
public class HuiZhongEncryptionUtil {

	private final String key;

	public HuiZhongEncryptionUtil(String key) {
		this.key = key;
	}

	public String encrypt(String content) {
		return SecureUtil.aes(key.getBytes(StandardCharsets.UTF_8)).encryptBase64(content, StandardCharsets.UTF_8);
	}
}
