/*
 * Checks that LingyangMmsV2ReplyPushThread posts a reply only once, even when task 100 has
 * sms_submit rows for two numbers. It takes templateId from the part of res_content before '#',
 * and marks the reply status 2 when the answer's result is "10".
 */
package cn.com.talrolor.push.lingyangMmsV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.PushTestSupport;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

public class LingyangMmsV2ReplyPushThreadTest extends PushTestSupport {

	@Test
	public void aReplyToATaskSentToSeveralNumbersIsPostedOnceAndAnErrorResultMarksItFailed() throws Exception {
		answer = "{\"result\":\"10\",\"msg\":\"error\"}";
		sp("7502", "30", "", BASE + "/ly/mo");
		int id = reply("7502", "13800138000", "hi");
		for (String mdn : new String[] { "13800138000", "13800138001" }) {
			sql("insert into sms_submit(sp_id,taskid,mdn,res_content,sign) values('7502','100',?,'TPL#1','【店】')", mdn);
		}
		start(new LingyangMmsV2ReplyPushThread(load("7502")));
		assertEquals("TPL", JSON.parseObject(next().body).getString("templateId"));
		// No second request within a second shows the two matching submit rows did not produce two
		// posts.
		assertNull(nextWithin(1));
		assertTrue(eventually(() -> "2".equals(value("select status from sms_reply_record where id=?", id))));
	}
}
