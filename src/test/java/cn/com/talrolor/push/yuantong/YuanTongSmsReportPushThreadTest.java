package cn.com.talrolor.push.yuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import com.mongodb.BasicDBObject;

import java.net.URLDecoder;

import org.junit.Test;

public class YuanTongSmsReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsSignedQueryAndDeletesOnSuccess() throws Exception {
		answer = "{\"status\":\"SUCCESS\"}";
		sp("3101", "17", BASE + "/yt", "");
		report("3101", "13800138000", "2", "DB:1040");
		mongo("api_sms_arrive").update(new BasicDBObject("SPID", "3101"), new BasicDBObject("$set", new BasicDBObject("SN", "M1,C9")));
		start(new YuanTongSmsReportPushThread(load("3101")));
		String query = URLDecoder.decode(next().path.substring("/yt?".length()), "utf-8");
		assertTrue(query.startsWith("rts=M1/1/1/YT006/006&user=3101&password="));
		String timestamp = query.replaceAll(".*&timestamp=(\\d+).*", "$1");
		assertTrue(query.contains("&password=" + MD5Util.getMD5(timestamp + "123456" + "pwd")));
		assertTrue(query.endsWith("&command=MULTI_RT_REQUEST&customerNo=C9"));
		assertTrue(eventually(() -> mongo("api_sms_arrive").count() == 0));
	}
}
