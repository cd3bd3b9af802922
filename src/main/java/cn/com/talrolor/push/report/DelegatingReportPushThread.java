package cn.com.talrolor.push.report;

import cn.com.talrolor.push.bo.SpInfo;

/**
 * A report push that runs the loop of another format's thread without extending its class, so
 * that MainThread's instanceof tests still tell the two codes apart.
 */
public class DelegatingReportPushThread extends ReportPushThread {

	private final ReportPushThread push;

	protected DelegatingReportPushThread(SpInfo sp, ReportPushThread push) {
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
	public boolean isPushReport() {
		return push.isPushReport();
	}

	@Override
	public void setSp(SpInfo sp) {
		this.sp = sp;
		push.setSp(sp);
	}
}
