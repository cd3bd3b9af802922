/*
 * Checks that LuJinTongSmsReplyPushThread sends replies as a JSON array AES-encrypted under the
 * configured lujintong_aes_key. It adds a channel header and an SHA256withRSA signature of the
 * encrypted body, then marks the reply row status 1.
 */
package cn.com.talrolor.push.lujintongreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.SystemMessage;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.junit.Test;

public class LuJinTongSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void replyIsEncryptedSignedAndMarked() throws Exception {
		sp("7001", "13", "", BASE + "/ljt");
		int id = reply("7001", "13800138000", "hi");
		start(new LuJinTongSmsReplyPushThread(load("7001")));
		Request request = next();
		assertEquals("LJT-LOCAL", request.header("X-ljt-acn-channel-no"));
		// The configured key is Base64 and is decoded to raw key bytes before decrypting the body.
		String replys = SecureUtil.aes(Base64.decode(SystemMessage.getString("lujintong_aes_key"))).decryptStr(request.body);
		assertEquals("hi", JSON.parseArray(replys).getJSONObject(0).getString("content"));
		// The public key is rebuilt from the configured PKCS#8 private key's modulus and public
		// exponent, so verification needs no separate public key setting.
		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) factory.generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(SystemMessage.getString("lujintong_request_private_key"))));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(factory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
		// The signature covers the UTF-8 bytes of the body as received, that is the ciphertext,
		// not the plain JSON.
		verifier.update(request.body.getBytes("utf-8"));
		// The signature header holds Base64 and is decoded before verifying.
		assertTrue(verifier.verify(Base64.decode(request.header("X-ljt-acn-sign"))));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
