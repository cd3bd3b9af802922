package cn.com.talrolor.push.lingyang;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.lingyangMmsV2.LingyangMmsV2ReportPushThread;
import cn.com.talrolor.push.report.ReportPushThread;

/**
 * 瓴羊短信回执推送 (code 29): the report format of LingyangMmsV2ReportPushThread. It runs that
 * thread's loop rather than extending it, so MainThread still tells codes 29 and 30 apart.
 */
public class LingyangReportPushThread extends ReportPushThread {

	private final LingyangMmsV2ReportPushThread push;

	public LingyangReportPushThread(SpInfo sp) {
		this.sp = sp;
		push = new LingyangMmsV2ReportPushThread(sp);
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
