/*
 * Reply push whose run, close, push-flag check and SP updates all go to a PinganSmsReplyPushThread
 * made for the same SP.
 */
package cn.com.talrolor.push.pinganreply;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.pingan.PinganSmsReplyPushThread;
import cn.com.talrolor.push.reply.DelegatingReplyPushThread;

/**
 * 平安上行推送 (code 12): the PingAn reply push of PinganSmsReplyPushThread.
 */
public class TFNPingAnSmsReplyPushThread extends DelegatingReplyPushThread {

	public TFNPingAnSmsReplyPushThread(SpInfo sp) {
		// The wrapped thread gets the same SpInfo, and setSp later updates both.
		super(sp, new PinganSmsReplyPushThread(sp));
	}
}
