/*
 * Checks that the YuanTong reply push sends replies as a GET query, with phoSms built from the
 * mobile, part of a matching send record's SN, a time and the GBK hex of the text. The reply's
 * status becomes 1 on status success and 2 on any other status.
 */
package cn.com.talrolor.push.yuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import cn.hutool.core.util.HexUtil;

import java.net.URLDecoder;

import org.junit.Test;

public class YuanTongSmsReplyPushThreadTest extends PushTestSupport {

	@Test
	public void postsGbkHexRepliesAndMarksThem() throws Exception {
		answer = "{\"status\":\"success\"}";
		sp("6401", "17", "", BASE + "/yt/reply");
		int id = reply("6401", "13800138000", "你好");
		// The matching sms_arrive row's sn S1,C7,SUB9 supplies customerNo C7 and the SUB9 segment
		// of phoSms.
		sql("insert into sms_arrive(TASKID,MDN,sn) values('100','13800138000','S1,C7,SUB9')");
		start(new YuanTongSmsReplyPushThread(load("6401")));
		String query = URLDecoder.decode(next().path.substring("/yt/reply?".length()), "utf-8");
		// The content is encoded as GBK bytes written in lower-case hex.
		String hex = HexUtil.encodeHexStr("你好".getBytes("GBK"), false);
		// phoSms is 86 plus the mobile, SUB9, a 14-digit time and the hex text, joined by slashes.
		// password is a 32-character digest, and dc is fixed at 15.
		assertTrue(query, query.matches("phoSms=8613800138000/SUB9/\\d{14}/" + hex + "&user=6401&password=\\w{32}&timestamp=\\d+"
				+ "&command=MULTI_RT_REQUEST&customerNo=C7&dc=15"));
		assertTrue(eventually(() -> "1".equals(value("select status from sms_reply_record where id=?", id))));
	}

	@Test
	public void otherStatusMarksTheRepliesFailed() throws Exception {
		// Any status other than success marks the reply as failed, status 2.
		answer = "{\"status\":\"fail\"}";
		sp("6402", "17", "", BASE + "/yt/reply");
		int id = reply("6402", "13800138000", "hi");
		start(new YuanTongSmsReplyPushThread(load("6402")));
		next();
		assertTrue(eventually(() -> "2".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
