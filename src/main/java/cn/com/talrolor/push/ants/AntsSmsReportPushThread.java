/*
 * Runs the SMS delivery-report push for one SP by handing run, close, the push-flag check and SP
 * updates to an AntsMmsReportPushThread built with three endpoint sets.
 */
package cn.com.talrolor.push.ants;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.report.DelegatingReportPushThread;

/**
 * 蚂蚁金服短信回执推送 (code 23): the flow of AntsMmsReportPushThread on the SMS endpoints of
 * AntsBaseProperties.
 */
public class AntsSmsReportPushThread extends DelegatingReportPushThread {

	public AntsSmsReportPushThread(SpInfo sp) {
		// The three PushParamProperties go in the order plain, PRE_ and TEST_ constants; the
		// constructor takes them by position, so keep that order when editing.
		super(sp, new AntsMmsReportPushThread(sp,
				new PushParamProperties(AntsBaseProperties.ENDPOINT, AntsBaseProperties.PROTOCOL, AntsBaseProperties.PRODUCT_INSTANCE_ID),
				new PushParamProperties(AntsBaseProperties.PRE_ENDPOINT, AntsBaseProperties.PRE_PROTOCOL, AntsBaseProperties.PRE_PRODUCT_INSTANCE_ID),
				new PushParamProperties(AntsBaseProperties.TEST_ENDPOINT, AntsBaseProperties.TEST_PROTOCOL, AntsBaseProperties.TEST_PRODUCT_INSTANCE_ID)));
	}
}
