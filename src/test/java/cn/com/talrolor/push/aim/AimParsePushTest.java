/*
 * Tests the two pushers that send parsed reports from yue_xin_report to the URL in
 * sms_api_setting.yuexin_push. MengzhaoAimParsePushThread posts a signed report array, and
 * MobileYueXinParseCallbackPushThread posts a parses array with the local template id. push_state
 * becomes 1 when the receiver accepts and stays 0 on any other answer.
 */
package cn.com.talrolor.push.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;
import cn.com.talrolor.push.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class AimParsePushTest extends PushTestSupport {

	/**
	 * Seeds one report with remote template R1 mapped to local L1; kp_template_remote is cleared
	 * here because prepare() leaves it alone.
	 */
	private static void aimReport(String spId) throws Exception {
		sql("delete from kp_template_remote");
		sql("insert into kp_template_remote(remote_id,local_id) values('R1','L1')");
		// push_state is left at its column default, which the last test reads back as "0".
		sql("insert into yue_xin_report(task_id,sp_id,mdn,tpl_id,result,parse_time,factory_type,aim_url) values('T1',?,'13800138000','R1','0',now(),'1','http://aim')", spId);
	}

	@Test
	public void mengzhaoPostsSignedReportAndMarksIt() throws Exception {
		sp("4301", "29", "", "");
		// sp() leaves yuexin_push unset, so the target URL is added here.
		sql("update sms_api_setting set yuexin_push=? where SP_ID='4301'", BASE + "/aim");
		aimReport("4301");
		start(new MengzhaoAimParsePushThread(load("4301")));
		JSONObject body = JSON.parseObject(next().body);
		// The sign is the MD5 of the password that sp() gave the user ("pwd") followed by the JSON
		// text of the report array.
		assertEquals(MD5Util.getMD5("pwd" + body.getJSONArray("report").toJSONString()), body.getString("sign"));
		assertEquals("T1", body.getJSONArray("report").getJSONObject(0).getString("msgId"));
		assertTrue(eventually(() -> "1".equals(value("select push_state from yue_xin_report"))));
	}

	@Test
	public void mobileYueXinPostsParsesWithLocalTemplateAndMarksThemOnSucc() throws Exception {
		// This pusher treats "succ" as acceptance, so the default "success" answer is replaced.
		answer = "succ";
		sp("4302", "0", "", "");
		sql("update sms_api_setting set yuexin_push=? where SP_ID='4302'", BASE + "/aim");
		aimReport("4302");
		start(new MobileYueXinParseCallbackPushThread(load("4302")));
		JSONObject parse = JSON.parseObject(next().body).getJSONArray("parses").getJSONObject(0);
		// The report's R1 is expected to be translated to L1 through kp_template_remote.
		assertEquals("L1", parse.getString("localId"));
		assertEquals("4302", parse.getString("appId"));
		assertTrue(eventually(() -> "1".equals(value("select push_state from yue_xin_report"))));
	}

	@Test
	public void otherAnswerLeavesTheReportUnmarked() throws Exception {
		answer = "fail";
		sp("4303", "0", "", "");
		sql("update sms_api_setting set yuexin_push=? where SP_ID='4303'", BASE + "/aim");
		aimReport("4303");
		start(new MobileYueXinParseCallbackPushThread(load("4303")));
		// Waits for the post first, then the 500 ms sleep gives the thread time for any update
		// before checking that push_state is still 0.
		next();
		Thread.sleep(500);
		assertEquals("0", value("select push_state from yue_xin_report"));
	}
}
