/*
 * Checks that the ZhongAn report push posts a JSON array with the mobile AES-encrypted and the
 * arrival time reformatted, and deletes the reports when the answer is OK.
 */
package cn.com.talrolor.push.zhongan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

import org.junit.Test;

public class ZhongAnSmsReportPushJsonThreadTest extends PushTestSupport {

	@Test
	public void postsEncodedMobileAndDeletesOnOk() throws Exception {
		answer = "OK";
		sp("2901", "16", BASE + "/zhongan", "");
		report("2901", "13800138000", "0", "DELIVRD");
		start(new ZhongAnSmsReportPushJsonThread(load("2901")));
		JSONObject report = JSON.parseArray(next().body).getJSONObject(0);
		// The AES key is rebuilt from a fixed seed. A SHA1PRNG seeded before first use feeds a
		// 128-bit key generator, so the same seed gives the same key as the thread.
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed("local-encode-rules".getBytes("utf-8"));
		generator.init(128, random);
		assertEquals("13800138000", SecureUtil.aes(generator.generateKey().getEncoded()).decryptStr(report.getString("mobile")));
		// The compact arrival time is rewritten with dashes, a space and colons.
		assertEquals("2026-12-17 12:00:00", report.getString("reportTime"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}
}
