/*
 * Checks ChinaUnicomMmsSignReportPushThread, which posts signs built from sign_local and
 * sign_remote rows to the SP's mms_sign_report_push URL. A status 2 sign goes out with its remote
 * id, state 80 and reason 审核通过, and its sign_local row gets is_push 1. A rejected full batch does
 * not keep the 101st sign from being posted.
 */
package cn.com.talrolor.push.mmsSign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class ChinaUnicomMmsSignReportPushThreadTest extends PushTestSupport {

	@Test
	public void postsSignStateAndMarksTheSignPushed() throws Exception {
		answer = "{\"code\":\"0000\"}";
		sp("4401", "0", "", "");
		sql("update sms_api_setting set mms_sign_report_push=? where SP_ID='4401'", BASE + "/sign");
		sql("insert into sign_local(id,spid) values(7,'4401')");
		// The reason is null, so the expected 审核通过 comes from status 2 rather than from stored
		// text.
		sql("insert into sign_remote(local_signid,remote_signid,status,reason) values(7,'RS1',2,null)");
		start(new ChinaUnicomMmsSignReportPushThread(load("4401")));
		JSONObject body = JSON.parseObject(next().body);
		assertEquals("RS1", body.getString("signId"));
		assertEquals(80, body.getIntValue("state"));
		assertEquals("审核通过", body.getString("reason"));
		assertTrue(eventually(() -> "1".equals(value("select is_push from sign_local where id=7"))));
	}

	@Test
	public void aRejectedFullBatchDoesNotHoldBackTheRowsAfterIt() throws Exception {
		answer = "{\"code\":\"9999\"}";
		sp("4402", "0", "", "");
		sql("update sms_api_setting set mms_sign_report_push=? where SP_ID='4402'", BASE + "/sign");
		// 101 rows exceed one full batch, so RS101 is only reached if the thread moves past the
		// rejected rows instead of fetching them again.
		for (int i = 1; i <= 101; i++) {
			sql("insert into sign_local(id,spid) values(?,'4402')", i);
			sql("insert into sign_remote(local_signid,remote_signid,status,reason) values(?,?,3,null)", i, "RS" + i);
		}
		start(new ChinaUnicomMmsSignReportPushThread(load("4402")));
		String last = null;
		Request request;
		// The loop stops at RS101 or after five seconds with no request; last holds the most
		// recent signId seen.
		while (!"RS101".equals(last) && (request = nextWithin(5)) != null) {
			last = JSON.parseObject(request.body).getString("signId");
		}
		assertEquals("RS101", last);
	}
}
