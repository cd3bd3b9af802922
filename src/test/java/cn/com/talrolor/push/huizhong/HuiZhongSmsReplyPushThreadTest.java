/*
 * Checks two outcomes of HuiZhongSmsReplyPushThread. With an answer whose data.error_no is 0, the
 * reply goes out as AES-encrypted JSON carrying the mobile's city and a channel_source, and the
 * row's status becomes 1. With a non-zero error_no, the answer's error_info is stored as the row's
 * reason.
 */
package cn.com.talrolor.push.huizhong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MdnProvinceUtil;

import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class HuiZhongSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsEncryptedLeadWithCityAndMarksOnErrorNoZero() throws Exception {
		// The init call comes before the thread starts, so the city lookup for 13800138000 can
		// give 广州.
		MdnProvinceUtil.init();
		answer = "{\"data\":{\"error_no\":0}}";
		sp("6601", "19", "", BASE + "/hz");
		int id = reply("6601", "13800138000", "hi");
		start(new HuiZhongSmsReplyPushThread(load("6601")));
		String data = JSON.parseObject(next().body).getString("data");
		// Decrypting data with this 16-byte key shows the data field holds the encrypted lead
		// JSON.
		JSONObject lead = JSON.parseObject(SecureUtil.aes("huitong012345678".getBytes()).decryptStr(data));
		assertEquals("广州", lead.getString("city"));
		assertEquals("local", lead.getString("channel_source"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void errorAnswerStoresItsInfo() throws Exception {
		// A non-zero error_no with error_info "dup" should end up as the reason text, not a status
		// change.
		answer = "{\"data\":{\"error_no\":5,\"error_info\":\"dup\"}}";
		sp("6602", "19", "", BASE + "/hz");
		int id = reply("6602", "13800138000", "hi");
		start(new HuiZhongSmsReplyPushThread(load("6602")));
		// The posted request is taken first, so the reason poll starts once the push has happened.
		next();
		assertTrue(eventually(() -> "dup".equals(value("select reason from sms_reply_record where id=?", id))));
	}
}
