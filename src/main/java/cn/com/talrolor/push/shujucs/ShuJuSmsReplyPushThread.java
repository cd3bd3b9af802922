package cn.com.talrolor.push.shujucs;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.reply.DelegatingReplyPushThread;
import cn.com.talrolor.push.reply.SmsReplyPushThread;

/**
 * 数据传输上行推送 (code 10): the plain reply form of SmsReplyPushThread.
 */
public class ShuJuSmsReplyPushThread extends DelegatingReplyPushThread {

	public ShuJuSmsReplyPushThread(SpInfo sp) {
		super(sp, new SmsReplyPushThread(sp));
	}
}
