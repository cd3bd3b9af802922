/*
 * Checks that LuoShuSmsReplyPushThread first calls IsRegistered with the MD5 of the mobile. On an
 * answer with Code 0 and IsRegistered false, it calls Register with AES/CBC-encrypted data naming
 * the mobile's city, then marks the reply status 1.
 */
package cn.com.talrolor.push.luoshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.MdnProvinceUtil;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.AES;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class LuoShuSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void unregisteredNumberIsRegisteredWithItsCityAndMarked() throws Exception {
		// The init call runs before the thread, so the CityName lookup for 13800138000 can give
		// guangzhou.
		MdnProvinceUtil.init();
		// The one stub answer serves both calls; its IsRegistered false is what leads to the
		// second, Register call.
		answer = "{\"Code\":\"0\",\"IsRegistered\":false}";
		sp("5701", "9", "", BASE + "/luoshu");
		int id = reply("5701", "13800138000", "hi");
		start(new LuoShuSmsReplyPushThread(load("5701")));
		Request check = next();
		assertEquals("/luoshu/rzr/TransferV2/IsRegistered", check.path);
		JSONObject checkBody = JSON.parseObject(check.body);
		assertEquals(MD5Util.getMD5("13800138000"), checkBody.getString("CellPhoneNumber"));
		Request register = next();
		assertEquals("/luoshu/rzr/TransferV2/Register", register.path);
		// The same 16 bytes serve as both AES key and CBC IV when decrypting EncryptionData.
		byte[] key = "luoshu0123456789".getBytes();
		JSONObject data = JSON.parseObject(new AES(Mode.CBC, Padding.PKCS5Padding, key, key)
				.decryptStr(JSON.parseObject(register.body).getString("EncryptionData")));
		assertEquals("guangzhou", data.getString("CityName"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
