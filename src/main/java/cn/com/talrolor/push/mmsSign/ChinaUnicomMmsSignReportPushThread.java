/*
 * Polls one SP's sign records from the last three days and posts each as a JSON report to the SP's
 * push URL. It picks only records whose remote status is not 1 and that are not yet marked pushed.
 * run repeats process and then sleeps. process pages through queryPushData by the last local id
 * and calls doPush for each record. doPush marks a record through updateSignPushStatus only when
 * the response code is "0000". The SP and two settings read once per instance are the only shared
 * state, and each query or update opens and closes its own database connection.
 */
package cn.com.talrolor.push.mmsSign;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.util.DbUtil;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中国联通MMS签名报告推送线程
 */
public class ChinaUnicomMmsSignReportPushThread extends BaseMmsSignReportPushThread {

    /**
     * 每个线程轮询一次结束后的休眠时间，单位(s)
     */
    private final int mmsSignReportPushSleep = SystemMessage.getInteger("mms_sign_report_push_sleep_seconds", 120);

    /**
     * 每批次查询量
     */
    private final int mmsSignReportPushQuerySize = SystemMessage.getInteger("mms_sign_report_push_query_size", 100);

    private final Logger logger = LoggerFactory.getLogger(ChinaUnicomMmsSignReportPushThread.class);

    /**
     * 构造
     * @param spInfo 当前线程处理的sp信息
     */
    public ChinaUnicomMmsSignReportPushThread(SpInfo spInfo) {
        this.sp = spInfo;
    }

    /**
     * run
     */
    @Override
    public void run() {
        // stop is read once per cycle, so close takes effect only after the current process call
        // and its sleep finish; the loop also ends if setSp clears the SP or its push URL.
        while (!stop && this.isPushMmsSignReport()) {
            try {
                process();
            } catch (Exception e) {
                // Catching here keeps one failed cycle from ending the thread; only the message is
                // logged, not the stack trace.
                logger.error("spId:" + sp.getId() + ",中国联通MMS签名报告推送线程执行异常:" + e.getMessage());
            }
            try {
                // Waits mms_sign_report_push_sleep_seconds (120 by default) after every cycle,
                // whether it succeeded or not; an interrupt is only logged and the loop goes on.
                TimeUnit.SECONDS.sleep(mmsSignReportPushSleep);
            } catch (Exception e) {
                logger.error("spId:" + sp.getId() + ",中国联通MMS签名报告推送线程休眠异常:" + e.getMessage());
            }
        }
    }

    /**
     * 推送主方法
     */
    private void process() {
        String spId = sp.getId();
        logger.info("spId:" + spId + ", push thread start process");
        // 待推送的签名报告
        List<MmsSignReportPushMessage> mmsSignReportPushMessages = queryPushData(spId, "0");
        // MMS签名报告推送url
        String mmsSignReportPushUrl = sp.getMmsSignReportPushUrl();
        int thisBatchCount = 0; // 本轮推送成功总数
        // Each batch reads the rows after the last id of the one before, so every pending row is
        // tried once a round. Rows that failed keep is_push unset and are retried next round.
        while (CollectionUtil.isNotEmpty(mmsSignReportPushMessages)) {
            int pushCount = 0; // 本批推送成功数
            for (MmsSignReportPushMessage mmsSignReportPushMessage : mmsSignReportPushMessages) {
                // doPush returns 1 or 0 and catches its own exceptions, so one failing record does
                // not stop the rest of the batch.
                int count = doPush(mmsSignReportPushMessage, mmsSignReportPushUrl);
                pushCount += count;
                thisBatchCount += count;
            }

            if (pushCount > 0) {
                logger.info("spId:" + spId + ",this batch push end,pushCount:" + pushCount + ",list size:" + mmsSignReportPushMessages.size());
            }

            // 查询下一批
            mmsSignReportPushMessages = queryPushData(spId, mmsSignReportPushMessages.get(mmsSignReportPushMessages.size() - 1).getLocalId());
        }
        logger.info("spId:" + spId + ",this batch push end,total pushCount:" + thisBatchCount);
    }

    /**
     * 查询推送数据
     * @param querySpId
     * @param afterId 只查id大于它的记录
     * @return 返回数据集合，返回空集合时表示没有待推送数据
     */
    private List<MmsSignReportPushMessage> queryPushData(String querySpId, String afterId) {

        // 默认查询三天以内的
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The window is recomputed on every page query, so it moves slightly during a long round;
        // records created more than three days ago are never selected.
        String startTime = LocalDateTime.now().plusDays(-3).format(dateTimeFormatter);
        String endTime = LocalDateTime.now().format(dateTimeFormatter);

        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = DbUtil.getConnection();
            // The empty list returned here ends process's paging loop for this round.
            if (connection == null) {
                logger.error("spId:" + sp.getId() + ",中国联通MMS签名报告推送线程查询数据异常,数据库连接为空");
                return Collections.emptyList();
            }

            // 只查状态不为1且尚未推送的记录
            String sql = "select lo.id, lo.spid, rm.remote_signid,rm.status,rm.reason from sign_local lo left join sign_remote rm on lo.id = rm.local_signid where lo.spid = ? and lo.createtime >= str_to_date(?, '%Y-%m-%d %H:%i:%s') and lo.createtime <= str_to_date(?, '%Y-%m-%d %H:%i:%s') and rm.status != 1 and IFNULL(lo.is_push,0) != 1 and lo.id > ? order by lo.id limit ?";
            // The page size is mms_sign_report_push_query_size (100 by default). Rows come ordered
            // by lo.id, so the last element of a page holds its highest id, which paging depends
            // on. Records with no sign_remote row are still dropped despite the left join, because
            // rm.status != 1 is not true for a null status.
            preparedStatement = connection.prepareStatement(sql);
            // A non-numeric spId or afterId throws here; the catch below turns that into an empty
            // list.
            preparedStatement.setInt(1,   Integer.parseInt(querySpId));
            preparedStatement.setString(2, startTime);
            preparedStatement.setString(3, endTime);
            // process passes "0" for the first page, then the last id of the previous page; for
            // example, after a page ending at id 104 the next query asks for id > 104.
            preparedStatement.setLong(4,  Long.parseLong(afterId));
            preparedStatement.setInt(5 ,   mmsSignReportPushQuerySize);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<MmsSignReportPushMessage> resultList = new LinkedList<>();
            while (resultSet.next()) {
                MmsSignReportPushMessage item = new MmsSignReportPushMessage();
                String localId = resultSet.getString("id");
                item.setLocalId(localId);
                String spId = resultSet.getString("spid");
                item.setSpId(spId);
                String signId = resultSet.getString("remote_signid");
                item.setSignId(signId);
                // getInt returns 0 for SQL NULL, so state is never null here.
                Integer status = resultSet.getInt("status");
                item.setState(status);
                String reason = resultSet.getString("reason");
                item.setReason(reason);
                resultList.add(item);
            }
            return resultList;
        } catch (Exception e) {
            logger.error("spId:" + sp.getId() + ",中国联通MMS签名报告推送线程查询数据异常:" + e.getMessage());
        } finally {
            // Runs on both the success and the exception path, so the connection is always handed
            // back.
            DbUtil.closeDbConnection(connection, preparedStatement);
        }
        // Reached only after an exception; process treats it the same as having no more data.
        return Collections.emptyList();
    }

    /**
     * 推送报告
     * @param mmsSignReportPushMessage 推送数据
     * @return 是否推送成功，只有推送成功才更新sign_local表is_push字段为1，1-成功，0-失败
     */
    private Integer doPush(MmsSignReportPushMessage mmsSignReportPushMessage, String mmsSignReportPushUrl) {
        String spId = sp.getId();
        int pushSuccess = 0; // 默认失败
        try {
            /*
             * 推送报告参数
             */
            long start = System.currentTimeMillis();
            JSONObject pushParams = new JSONObject();
            pushParams.put("signId", mmsSignReportPushMessage.getSignId());

            // 状态
            Integer state = mmsSignReportPushMessage.getState();

            // Status 2 becomes report state 80 and every other status becomes 99; for example,
            // status 3 with a blank reason is sent as state 99 with reason 审核驳回.
            pushParams.put("state", state == 2 ? 80 : 99);
            String reason = mmsSignReportPushMessage.getReason();
            if (StrUtil.isBlank(reason)) {
                reason = state == 2 ? "审核通过" : "审核驳回";
            }
            pushParams.put("reason", reason);

            String paramsJson = pushParams.toJSONString();
            // A null or blank response counts as a failure: is_push stays unset, and the record is
            // tried again next round if it is still within the three-day window.
            String result = HttpClientUtil.post(mmsSignReportPushUrl, paramsJson, "utf-8");
            if (StringUtils.isBlank(result)) {
                long cost = System.currentTimeMillis() - start;
                logger.error("spId:" + spId + ",push request result is null,params:" + paramsJson + ",cost:" + cost + "ms");
                return pushSuccess;
            }

            /*
             * 成功响应的code为"0000"
             */
            JSONObject response = JSONObject.parseObject(result);
            long cost = System.currentTimeMillis() - start;

            // Only the code field is checked, and pushSuccess is set before the update runs; if
            // that update does not take effect, the record is still counted and is pushed again
            // next round.
            if ("0000".equals(response.getString("code"))) {
                logger.info("spId:" + spId + ",push request success,params:" + paramsJson
                        + ",cost:" + cost + "ms");
                pushSuccess = 1;
                updateSignPushStatus(mmsSignReportPushMessage.getLocalId());
            } else {
                logger.error("spId:" + spId + ",push request fail,params:" + paramsJson
                        + ",cost:" + cost + "ms,response:" + response);
            }
        } catch (Exception e) {
            // Parse errors and HTTP exceptions end up here and return 0; the message's toString
            // leaves out localId.
            logger.error("spId:" + spId + ",push request exception,params:" + mmsSignReportPushMessage + ",url:" + mmsSignReportPushUrl, e);
        }
        return pushSuccess;
    }

    /**
     * 更新sign_local表的is_push字段为1
     * @param localId
     */
    private void updateSignPushStatus(String localId) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("spId:" + sp.getId() + ",中国联通MMS签名报告推送线程更新数据异常,数据库连接为空,localId:" + localId);
                return;
            }

            // Updates by id; when zero rows change, the failure is logged but not reported back to
            // doPush.
            String sql = "update sign_local set is_push = 1 where id = ?";
            ps = connection.prepareStatement(sql);
            ps.setString(1, localId);
            int state = ps.executeUpdate();
            if (state > 0) {
                logger.info("spId:" + sp.getId() + ",中国联通MMS签名报告推送线程更新数据成功,localId:" + localId);
            } else {
                logger.error("spId:" + sp.getId() + ",中国联通MMS签名报告推送线程更新数据失败,localId:" + localId);
            }
        } catch (Exception e) {
            logger.error("spId:" + sp.getId() + ",中国联通MMS签名报告推送线程更新数据异常,localId:" + localId, e);
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
    }
}
