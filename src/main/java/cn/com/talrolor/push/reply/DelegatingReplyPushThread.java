package cn.com.talrolor.push.reply;

import cn.com.talrolor.push.bo.SpInfo;

/**
 * A reply push that runs the loop of another format's thread without extending its class, so that
 * MainThread's instanceof tests still tell the two codes apart.
 */
public class DelegatingReplyPushThread extends ReplyPushThread {

	private final ReplyPushThread push;

	protected DelegatingReplyPushThread(SpInfo sp, ReplyPushThread push) {
		this.sp = sp;
		this.push = push;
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
