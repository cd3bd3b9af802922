/*
 * Drains the stored delivery reports of one sp in rounds, pushing them to the sp's report URL.
 * Each processReportPush call builds a fixed pool, fetches up to returnSize records, splits them
 * into groups of 100 sent in parallel, waits on a latch for every group, then fetches again until
 * nothing or the same oldest record comes back. Each group is posted as one request signed through
 * CreateTokenHelper; success deletes its records from api_sms_arrive, while a blank or non-zero
 * response first copies them to api_sms_arrive_again and then deletes them.
 */
package cn.com.talrolor.push.jingdongyun;

import cn.com.talrolor.push.bo.JingDongYunReportBO;
import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.thread.NamedThreadFactory;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JingDongYunSmsReportPushThread extends ReportPushThread {
    private final Logger logger = LoggerFactory.getLogger(JingDongYunSmsReportPushThread.class);

    /**
     * Records per fetch, 1000 by default; with groups of 100 that is up to ten tasks per fetch.
     */
    private final int returnSize = SystemMessage.getInteger("report_return_size", 1000);

    /**
     * Pool size for each round; tasks beyond it wait in the unbounded queue.
     */
    private final int threadNum = SystemMessage.getInteger("thread_num", 5);

    private final int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000);

    private static final String MONGO_DB_NAME_QUERY = "api_sms_arrive";

    private static final String MONGO_DB_NAME_INSERT = "api_sms_arrive_again";

    private static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

    /**
     * Stores the sp whose id and password sign every request and whose report URL receives them.
     */
    public JingDongYunSmsReportPushThread(SpInfo spInfo) {
        sp = spInfo;
    }

    @Override
    public void run() {
        // Runs one full drain per pass, then sleeps loop_report_time milliseconds (2000 by
        // default) whether or not it found anything.
        while (!stop && isPushReport()) {
            try {
                this.processReportPush();
            } catch (Exception e) {
                logger.error("AntsSmsReportPushThread process error:" + e.getMessage(), e);
            }

            try {
                Thread.sleep(loop_report_time);
            } catch (Exception e) {
                logger.error("AntsSmsReportPushThread sleep error:" + e.getMessage(), e);
            }
        }
    }

    /**
     * 处理京东云短信状态报告推送
     */
    private void processReportPush() {
        String spId = sp.getId();
        try {
            long startTime = System.currentTimeMillis();

            List<DBObject> list = SmsReportDAO.getReportsLimit(spId, this.returnSize);
            if (list == null || list.isEmpty()) {
                logger.info("find report sp:" + spId + " is empty, skip");
                return;
            }

            //send report by thread.
            int batchNum = 0;
            // A new pool of threadNum threads is built on each call and shut down after the drain
            // loop. Its threads are non-daemon and named with the sp id.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(this.threadNum, this.threadNum, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory(spId + "_JingDongYunReportThread_", false));

            long end = System.currentTimeMillis();
            // The loop ends when a fetch returns nothing. Pushed records leave api_sms_arrive
            // after both success and a failure response. Records from a task that threw stay there;
            // when the oldest one is fetched again, the loop ends until the next round.
            while (list != null && !list.isEmpty()) {
                batchNum++;
                logger.info(spId + ",report size:" + list.size() + "const" + (end - startTime) + "ms, this batch:" + batchNum);

                // With 1000 records this yields ten lists of 100; 250 records would give 100, 100
                // and 50.
                List<List<DBObject>> reportBatchList = CollectionUtil.split(list, 100);
                // The latch counts one per group and each task counts down in its finally block,
                // so await returns even when a task throws.
                CountDownLatch countDownLatch = new CountDownLatch(reportBatchList.size());
                for (List<DBObject> reportBatch : reportBatchList) {
                    executor.execute(() -> {
                        this.sendReportPushRequest(reportBatch, countDownLatch);
                    });
                }

                //等待本批次全部推送完成
                countDownLatch.await();

                Map<String, Long> statusMap = this.getStutas(list);
                logger.info(spId + ",report status:" + statusMap);

                // The head _id is taken before list is replaced, so it can be compared with the
                // head of the next fetch.
                Object first = list.get(0).get("_id");
                list = SmsReportDAO.getReportsLimit(spId, this.returnSize);
                if (list != null && !list.isEmpty() && first.equals(list.get(0).get("_id"))) {
                    break;
                }
            }

            // Reached only after the drain loop; every submitted group was awaited, so no task is
            // left queued.
            executor.shutdown();

            logger.info(spId + ",report push thread end,total batch:" + batchNum);
        } catch (Exception e) {
            logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
        }
    }

    /**
     * Maps each record to a report: MDN to phone, SN to request id and DESC to error code, each
     * empty when absent, and RESULT "0" to status 0 while any other value or none gives 1.
     */
    private void sendReportPushRequest(List<DBObject> reportObjectList, CountDownLatch countDownLatch) {
        String account = sp.getId();
        String pwd = sp.getPwd();
        try {
            List<JingDongYunReportBO> reports = new LinkedList<>();
            for (DBObject obj : reportObjectList) {
                JingDongYunReportBO report = new JingDongYunReportBO();

                Object mdn = obj.get("MDN");
                report.setPhone(mdn != null ? mdn.toString() : "");

                Object sn = obj.get("SN");
                report.setRequestId(sn != null ? sn.toString() : "");

                //上行状态，0：下行
                report.setReportType(0);

                //京东云,状态(0为成功,其它为失败)
                Object result = obj.get("RESULT");
                if (result != null) {
                    report.setStatus("0".equals(result.toString()) ? 0 : 1);
                } else {
                    report.setStatus(1);
                }

                Object desc = obj.get("DESC");
                report.setErrorCode(desc != null ? desc.toString() : "");

                reports.add(report);
            }

            // A fresh timestamp per group, so groups running at the same time each sign their own
            // request.
            String timestamp = DateTimeFormatter.ofPattern(TIMESTAMP_FORMAT).format(LocalDateTime.now());

            JSONObject requestObj = new CreateTokenHelper(account, pwd, timestamp).getRequestObjWithToken();
            // fastjson serializes the report beans under rpts through their getters.
            requestObj.put("rpts", reports);

            String response = HttpClientUtil.post(sp.getReportUrl(), requestObj.toJSONString(), "UTF-8");
            logger.info(account + ",report push response:" + response);

            // Copying to the retry collection before deleting means a failure between the two
            // steps leaves the group in both collections, not in neither.
            if (StringUtils.isBlank(response)) {
                logger.error(account + ",report push response is null");

                //返回空，是否逻辑异常？  暂时插入MongoDB库
                SmsReportDAO.insertBatchReportFail(MONGO_DB_NAME_INSERT, reportObjectList);
                //删除MONGO_DB_NAME_QUERY的数据
                SmsReportDAO.deleteReportMongo(MONGO_DB_NAME_QUERY, reportObjectList);
                return;
            }

            // A non-JSON response throws here, and a null parse result throws on getString; both
            // end in the catch without moving the group.
            JSONObject resObj = JSONObject.parseObject(response);
            //"code"是string类型，返回0，否返回其他，包含参数错误和没有返回
            if (!("0".equals(resObj.getString("code")))) {
                logger.error(account + ",report push error:" + resObj.getString("msg"));

                //返回非0，是否逻辑异常？  暂时插入MongoDB库
                SmsReportDAO.insertBatchReportFail(MONGO_DB_NAME_INSERT, reportObjectList);
                //删除MONGO_DB_NAME_QUERY的数据
                SmsReportDAO.deleteReportMongo(MONGO_DB_NAME_QUERY, reportObjectList);
            } else {
                logger.info(account + ",report push success:" + reports.size());
                //成功状态，删除MongoDB库里面的数据
                SmsReportDAO.deleteReportMongo(MONGO_DB_NAME_QUERY, reportObjectList);
            }
        } catch (Exception e) {
            // A throw before any DAO call leaves the group in api_sms_arrive, where the next fetch
            // can return it.
            logger.error(account + ",report push error:" + e.getMessage(), e);
        } finally {
            countDownLatch.countDown();
        }
    }

}
