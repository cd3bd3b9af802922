/*
 * Base for threads that call a subclass's push() in a loop, sleeping aim_parser_push_sleep
 * milliseconds (default 5000) between calls until close() is called. Exceptions from push and from
 * the sleep are logged, and the loop keeps running. Subclasses use updatePushState to mark
 * yue_xin_report rows as pushed, and dateTimeFormatter to build query start times.
 */
package cn.com.talrolor.push.aim;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.util.DbUtil;
import cn.com.talrolor.push.util.SystemMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网盟解析推送基类
 */
public abstract  class AimParsePushThread extends Thread {

    private final Logger logger = LoggerFactory.getLogger(AimParsePushThread.class);

    private final Integer sleepTime = SystemMessage.getInteger("aim_parser_push_sleep", 5000);

    /**
     * The time part is a literal, so formatting any LocalDateTime yields that day at midnight.
     */
    protected final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd 00:00:00");

    public SpInfo sp;

    public void setSpInfo(SpInfo sp) {
        this.sp = sp;
    }

    public SpInfo getSpInfo() {
        return this.sp;
    }

    public AimParsePushThread(SpInfo sp) {
        this.sp = sp;
    }

    /**
     * True only when the push URL is non-blank and starts with "http"; run itself does not check
     * this.
     */
    public boolean isPushReport() {
        return StringUtils.isNotBlank(this.sp.getYuexinPushUrl()) && this.sp.getYuexinPushUrl().startsWith("http");
    }

    /**
     * 推送逻辑
     */
    public abstract void push();

    /**
     * 是否继续运行
     */
    private volatile boolean isRunning = true;

    @Override
    public void run() {
        logger.info("aim push thread start,sp:" + sp.getId());
        // isRunning is volatile, so a close() call from another thread is seen on the next check.
        // An interrupted sleep is logged and does not end the loop.
        while(isRunning) {
            try {
                push();
            } catch (Exception e) {
                logger.error("aim push error,sp:" + sp.getId(), e);
            }
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
                logger.error("aim push sleep error,sp:" + sp.getId(), e);
            }
        }
        logger.info("aim push thread stop,sp:" + sp.getId());
    }

    /**
     * Stops the loop only after the current push and sleep finish.
     */
    public void close() {
        this.isRunning = false;
    }

    /**
     * 更新状态
     * @param id 逗号分隔的id
     */
    public void updatePushState(String id) {
        if (id == null) {
            logger.error("aim push updatePushState error,id is null");
            return;
        }
        Connection conn = null;
        PreparedStatement ps = null;
        // Builds one placeholder per id, e.g. "3,5,9" gives "?,?,?". Each trimmed id is bound
        // separately rather than concatenated into the SQL.
        String[] ids = id.split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String sql = "update yue_xin_report set push_state = 1 where id in (" + placeholders + ")";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("aim push updatePushState error,get conn is null");
                return;
            }
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < ids.length; i++) {
                ps.setString(i + 1, ids[i].trim());
            }
            // When no row matches, nothing is logged.
            int count = ps.executeUpdate();
            if (count > 0) {
                logger.info("aim push updatePushState success,id:" + id);
            }
        } catch (Exception e) {
            logger.error("aim push updatePushState error sql:" + sql + ",e:"+ e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, ps);
        }
    }

}
