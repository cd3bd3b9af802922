package cn.com.talrolor.push.ants;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.reply.ReplyPushThread;

/**
 * 蚂蚁金服短信上行推送 (code 23): the flow of AntsMmsReplyPushThread on the SMS endpoints of
 * AntsBaseProperties and the SP's reply URL. It runs that thread's loop rather than extending it,
 * so MainThread still tells codes 23 and 36 apart.
 */
public class AntsSmsReplyPushThread extends ReplyPushThread {

	private final AntsMmsReplyPushThread push;

	public AntsSmsReplyPushThread(SpInfo sp) {
		this.sp = sp;
		push = new AntsMmsReplyPushThread(sp,
				new PushParamProperties(AntsBaseProperties.ENDPOINT, AntsBaseProperties.PROTOCOL, AntsBaseProperties.PRODUCT_INSTANCE_ID),
				new PushParamProperties(AntsBaseProperties.PRE_ENDPOINT, AntsBaseProperties.PRE_PROTOCOL, AntsBaseProperties.PRE_PRODUCT_INSTANCE_ID),
				new PushParamProperties(AntsBaseProperties.TEST_ENDPOINT, AntsBaseProperties.TEST_PROTOCOL, AntsBaseProperties.TEST_PRODUCT_INSTANCE_ID));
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
