/*
 * Base for per-SP MMS sign report push threads: it holds the SP being served and a volatile stop
 * flag that close sets and a subclass run loop reads between cycles.
 */
package cn.com.talrolor.push.mmsSign;

import cn.com.talrolor.push.bo.SpInfo;
import cn.hutool.core.util.StrUtil;

public abstract class BaseMmsSignReportPushThread extends Thread {

    /**
     * 执行的sp
     */
    protected SpInfo sp;

    /**
     * 是否停止标记
     */
    protected volatile boolean stop = false;

    /**
     * 关闭当前线程
     */
    public void close() {
        this.stop = true;
    }

    /**
     * 当前sp是否需要推送MMS签名报告
     * @return true-需要推送，false-不需要推送
     */
    public boolean isPushMmsSignReport() {
        // Returns false when no SP is set or the SP's push URL is blank, which also ends the
        // subclass run loop.
        return sp != null && StrUtil.isNotBlank(sp.getMmsSignReportPushUrl());
    }

    public SpInfo getSp() {
        return sp;
    }

    public void setSp(SpInfo sp) {
        this.sp = sp;
    }
}
