/*
 * Tests CainiaoReplyPushThread. The reply URL column holds "http" plus JSON with spId, loginName,
 * apiPwd and the real replyUrl. The reply is expected to be posted there as signed JSON with
 * supplier "spId@@loginName" and marked 1 on code "0". sign() rebuilds the signature from the
 * fields that arrived, so it can be compared with the posted one.
 */
package cn.com.talrolor.push.cainiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class CainiaoReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsSignedReplyToTheUrlInTheSettingsAndMarksIt() throws Exception {
		answer = "{\"code\":\"0\"}";
		// The request goes to the replyUrl inside the JSON, not to the column value itself.
		sp("7301", "27", "", "http{\"spId\":\"7301\",\"loginName\":\"cn\",\"apiPwd\":\"k\",\"replyUrl\":\"" + BASE + "/cainiao/mo\"}");
		int id = reply("7301", "13800138000", "hi");
		start(new CainiaoReplyPushThread(load("7301")));
		Request request = next();
		assertEquals("/cainiao/mo", request.path);
		JSONObject body = JSON.parseObject(request.body);
		assertEquals("13800138000", body.getString("phoneNumber"));
		assertEquals("7301@@cn", body.getString("supplier"));
		assertTrue(body.getString("signature").length() > 0);
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void aReplyWithoutContentIsSignedOverTheFieldsItCarries() throws Exception {
		answer = "{\"code\":\"0\"}";
		sp("7302", "27", "", "http{\"spId\":\"7302\",\"loginName\":\"cn\",\"apiPwd\":\"k\",\"replyUrl\":\"" + BASE + "/cainiao/mo\"}");
		// With null content, the signature has to cover only the fields the body actually carries.
		reply("7302", "13800138000", null);
		start(new CainiaoReplyPushThread(load("7302")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals(sign(body, "k"), body.getString("signature"));
	}

	/** The signature the receiver checks: MD5 over the sorted, encoded fields it received. */
	static String sign(JSONObject body, String key) throws Exception {
		// The TreeMap sorts the names so the text follows key order; the signature field itself is
		// left out.
		TreeMap<String, String> fields = new TreeMap<String, String>();
		for (String name : body.keySet()) {
			if (!"signature".equals(name)) {
				fields.put(name, body.getString(name));
			}
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// Each name and value is URL-encoded and appended as "&k=v"; substring(1) later drops
			// the leading "&".
			text.append("&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		// The joined text is URL-encoded again and prefixed with the key, and its raw MD5 is
		// Base64-encoded. For example, {a:"1", b:"x y"} gives "a=1&b=x+y", then
		// "a%3D1%26b%3Dx%2By", then Base64 of MD5("k" + that).
		return Base64.getEncoder().encodeToString(DigestUtils.md5(key + URLEncoder.encode(text.substring(1), "UTF-8")));
	}
}
