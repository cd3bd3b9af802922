/*
 * Report push whose run, close, push-flag check and SP updates all go to a
 * LingyangMmsV2ReportPushThread for the same SP.
 */
package cn.com.talrolor.push.lingyang;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.lingyangMmsV2.LingyangMmsV2ReportPushThread;
import cn.com.talrolor.push.report.DelegatingReportPushThread;

/**
 * 瓴羊短信回执推送 (code 29): the report format of LingyangMmsV2ReportPushThread.
 */
public class LingyangReportPushThread extends DelegatingReportPushThread {

	public LingyangReportPushThread(SpInfo sp) {
		// The wrapped thread is built once here and used for the life of this object.
		super(sp, new LingyangMmsV2ReportPushThread(sp));
	}
}
