package cn.com.talrolor.push.pinganreply;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.pingan.PinganSmsReplyPushThread;
import cn.com.talrolor.push.reply.ReplyPushThread;

/**
 * 平安上行推送 (code 12): the PingAn reply push of PinganSmsReplyPushThread. It runs that thread's
 * loop rather than extending it, so MainThread still tells codes 8 and 12 apart.
 */
public class TFNPingAnSmsReplyPushThread extends ReplyPushThread {

	private final PinganSmsReplyPushThread push;

	public TFNPingAnSmsReplyPushThread(SpInfo sp) {
		this.sp = sp;
		push = new PinganSmsReplyPushThread(sp);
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
