/*
 * Base thread for per-SP reply pushers: it keeps the SpInfo and a volatile stop flag that close()
 * sets for subclass loops to read, and isPushReply() holds only while the reply URL is non-empty.
 */
package cn.com.talrolor.push.reply;

import cn.com.talrolor.push.bo.SpInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyPushThread extends Thread {
    private static Logger logger = LoggerFactory
            .getLogger(ReplyPushThread.class);

    protected SpInfo sp;

    protected volatile boolean stop = false;

    public void close() {
        stop = true;
    }

    public boolean isPushReply() {
        return sp.getReplyUrl() != null && !"".equals(sp.getReplyUrl());
    }

    public SpInfo getSp() {
        return sp;
    }

    public void setSp(SpInfo sp) {
        this.sp = sp;
    }

}
