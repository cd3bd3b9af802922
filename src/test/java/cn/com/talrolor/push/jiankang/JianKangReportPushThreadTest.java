/*
 * Checks that JianKangReportPushThread encrypts each report's mobile with a key derived from the
 * SP password and id, and signs the report array with MD5 of "pwd" plus its text. It maps a
 * DELIVRD report to status 2 and removes the pushed row from api_sms_arrive.
 */
package cn.com.talrolor.push.jiankang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.Test;

public class JianKangReportPushThreadTest extends PushTestSupport {

	@Test
	public void mobileIsEncryptedWithTheSm4KeyDerivedFromPasswordAndSpId() throws Exception {
		sp("3901", "33", BASE + "/jk", "");
		report("3901", "13800138000", "0", "DELIVRD");
		// update without a multi flag changes one matching document, which here is the only stored
		// report, setting its NUM to "0" before the thread reads it.
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "3901"), new BasicDBObject("$set", new BasicDBObject("NUM", "0")));
		start(new JianKangReportPushThread(load("3901")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals(MD5Util.getMD5("pwd" + body.getString("report")), body.getString("sign"));
		// Rebuilds the key the thread must use: SM3 over the UTF-8 bytes of password plus SP id
		// ("pwd3901"), hex-encoded, then MD5. The bytes of that MD5 string are the AES key.
		SM3Digest sm3 = new SM3Digest();
		byte[] seed = "pwd3901".getBytes("utf-8");
		sm3.update(seed, 0, seed.length);
		// SM3 produces 32 bytes, so the buffer fits doFinal exactly.
		byte[] digest = new byte[32];
		sm3.doFinal(digest, 0);
		String key = MD5Util.getMD5(HexUtil.encodeHexStr(digest));
		JSONObject report = JSON.parseArray(body.getString("report")).getJSONObject(0);
		assertEquals("13800138000", SecureUtil.aes(key.getBytes()).decryptStr(report.getString("mobile")));
		// The report was stored with result 0 and DELIVRD, which is expected to go out as status
		// 2.
		assertEquals(2, report.getIntValue("status"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}
}
