package cn.com.talrolor.push.ants;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.reply.DelegatingReplyPushThread;

/**
 * 蚂蚁金服短信上行推送 (code 23): the flow of AntsMmsReplyPushThread on the SMS endpoints of
 * AntsBaseProperties and the SP's reply URL.
 */
public class AntsSmsReplyPushThread extends DelegatingReplyPushThread {

	public AntsSmsReplyPushThread(SpInfo sp) {
		super(sp, new AntsMmsReplyPushThread(sp,
				new PushParamProperties(AntsBaseProperties.ENDPOINT, AntsBaseProperties.PROTOCOL, AntsBaseProperties.PRODUCT_INSTANCE_ID),
				new PushParamProperties(AntsBaseProperties.PRE_ENDPOINT, AntsBaseProperties.PRE_PROTOCOL, AntsBaseProperties.PRE_PRODUCT_INSTANCE_ID),
				new PushParamProperties(AntsBaseProperties.TEST_ENDPOINT, AntsBaseProperties.TEST_PROTOCOL, AntsBaseProperties.TEST_PRODUCT_INSTANCE_ID)));
	}
}
