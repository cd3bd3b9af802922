package cn.com.talrolor.push.ants;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.report.ReportPushThread;

/**
 * 蚂蚁金服短信回执推送 (code 23): the flow of AntsMmsReportPushThread on the SMS endpoints of
 * AntsBaseProperties. It runs that thread's loop rather than extending it, so MainThread still
 * tells codes 23 and 36 apart.
 */
public class AntsSmsReportPushThread extends ReportPushThread {

	private final AntsMmsReportPushThread push;

	public AntsSmsReportPushThread(SpInfo sp) {
		this.sp = sp;
		push = new AntsMmsReportPushThread(sp,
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
	public boolean isPushReport() {
		return push.isPushReport();
	}

	@Override
	public void setSp(SpInfo sp) {
		this.sp = sp;
		push.setSp(sp);
	}
}
