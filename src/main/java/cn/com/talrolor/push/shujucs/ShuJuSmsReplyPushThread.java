package cn.com.talrolor.push.shujucs;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.reply.SmsReplyPushThread;

/**
 * 数据传输上行推送 (code 10): the plain reply form of SmsReplyPushThread. It runs that thread's loop
 * rather than extending it, so MainThread still switches between code 10 and the default.
 */
public class ShuJuSmsReplyPushThread extends ReplyPushThread {

	private final SmsReplyPushThread push;

	public ShuJuSmsReplyPushThread(SpInfo sp) {
		this.sp = sp;
		push = new SmsReplyPushThread(sp);
	}

	@Override
	public void run() {
		push.run();
	}

	@Override
	public void close() {
		push.close();
	}

	@Override
	public boolean isPushReply() {
		return push.isPushReply();
	}

	@Override
	public void setSp(SpInfo sp) {
		this.sp = sp;
		push.setSp(sp);
	}
}
