package cn.com.talrolor.push.pingan;

import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import java.nio.charset.StandardCharsets;

/**
 * AES/ECB/PKCS7Padding on BouncyCastle. The key is the SHA-256 digest of the key text, so a key
 * of any length gives AES-256; the result is Base64.
 */
public class AesBouncyUtil {

	public static String encrypt(String content, String key) {
		return new SymmetricCrypto("AES/ECB/PKCS7Padding", DigestUtil.sha256(key)).encryptBase64(content, StandardCharsets.UTF_8);
	}
}
