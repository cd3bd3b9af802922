/*
 * Drains delivery reports for one SP from a Mongo-backed store and pushes them as JSON to the SP's
 * report URL. run() repeats process() with a sleep between passes while not stopped and while a
 * report URL is set. process() calls findJSONReport() to build a batch and recvs() to post it.
 * recvs() makes up to three attempts and uses processResponses() to delete the records once the
 * receiver answers code "0". Batch data passes between the two in a map holding reports, ids, size
 * and the entries from getStutas().
 */
package cn.com.talrolor.push.zhilianzhaoping;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZhiLianZhaoPingSmsReportPushThread extends ReportPushThread {

    private static Logger logger = LoggerFactory.getLogger(ZhiLianZhaoPingSmsReportPushThread.class);
    private SpInfo sp;
    private String user = "";
    private String pwd = "";
    private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000);

    /**
     * FastDateFormat is thread-safe, so one static instance serves every thread.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Records fetched per batch, default 1; a batch of exactly this many suggests more are
     * waiting.
     */
    private static int returnSize = SystemMessage.getInteger("returnSize", 1);


    public ZhiLianZhaoPingSmsReportPushThread(SpInfo sp) {
        this.sp = sp;
        this.pwd = sp.getPwd();
        this.user = sp.getUsername();
    }

    @Override
    public void run() {
        // Ends when close() sets stop or when the report URL is cleared.
        while (!stop && isPushReport()) {
            //若关闭工作线程开关,即停止将收到的状态报告推送给相应的后台
            try {
                process();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(loop_report_time);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    public void process() {
        String spId = sp.getId();
        Map<String, Object> map = findJSONReport(spId);
        // size is a string count of the records that built cleanly.
        int size = Integer.valueOf((String) map.get("size"));
        // Caps the drain at 400 full batches, so one pass ends even if the store keeps filling.
        // With returnSize 1 that gives at most 400 posts in the loop plus one after it.
        AtomicInteger limit = new AtomicInteger(400);
        // A full batch means keep fetching; a short batch ends the loop and is posted below.
        // Example with returnSize 1: sizes 1, 1, 0 give two posts and then stop.
        while (size > 0 && size == returnSize) {
            //推送
            recvs(map, "utf-8");
            map = findJSONReport(spId);
            size = Integer.valueOf((String) map.get("size"));
            if (limit.decrementAndGet() <= 0) {
                break;
            }
        }
        // Posts the final short batch, or the batch still pending when the limit broke the loop.
        if (size > 0) {
            recvs(map, "utf-8");
        }
    }


    /**
     * 查询状态报告,并构建json
     */
    public Map<String, Object> findJSONReport(String spId) {
        // size is "0" when the list is null or empty, and the other keys are absent then.
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            long begintime = System.currentTimeMillis();
            logger.info("findReport sp:" + spId);
            // Each record is built inside its own try. A record with a bad field, such as a
            // missing ARRIVE_TIME, is skipped, its id is left out of ids, and it is moved to
            // api_sms_arrive_again so that it does not hold up the rest. Because n counts only
            // the kept records, a skip makes size smaller than returnSize, which ends the drain
            // loop in process().
            List<DBObject> list = SmsReportDAO.getReportsLimit(spId, returnSize);
            long end = System.currentTimeMillis();
            int n = 0;
            if (list != null && list.size() > 0) {
                logger.info(spId + ",report size:" + list.size() + "(" + (end - begintime) + "ms)");
                StringBuffer ids = new StringBuffer();//短信ID组合
                StringBuffer skipped = new StringBuffer();
                JSONArray array = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    DBObject obj = list.get(i);
                    JSONObject subjson = new JSONObject();
                    try {
                        String id = obj.get("_id").toString();
                        String mdn = (String) obj.get("MDN");
                        String result = (String) obj.get("RESULT");
                        String taskid = (String) obj.get("TASKID");
                        String desc = (String) obj.get("DESC");
                        String arrive_time = (String) obj.get("ARRIVE_TIME");//yyyyMMddHHmmss
                        String num = (String) obj.get("NUM");
                        String size = (String) obj.get("SIZES");

                        subjson.put("mobile", mdn);
                        subjson.put("result", result);
                        subjson.put("taskid", taskid);
                        subjson.put("stat", desc);

                        String[] parsePatterns = {"yyyyMMddHHmmss"};
                        // Converts yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss; a null or malformed
                        // ARRIVE_TIME throws here and the record goes to skipped.
                        subjson.put("report_time", fdf.format(DateUtils.parseDate(arrive_time, parsePatterns)));
                        subjson.put("num", num);
                        subjson.put("LoginName", user);//sp提供的账号
                        subjson.put("totalNum", size);

                        // A missing or empty SN is sent as an empty string, so the sn field is
                        // always present.
                        if (obj.get("SN") != null && !"".equals(obj.get("SN"))) {
                            String sn = (String) obj.get("SN");
                            subjson.put("sn", sn);
                        } else {
                            subjson.put("sn", "");
                        }

                        array.add(subjson);
                        // ids is comma-joined with a trailing comma, for example "a,b,", and the
                        // DAO calls take it as one string.
                        ids.append(id + ",");
                        n++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        skipped.append(obj.get("_id") + ",");
                    }
                }
                // Runs even when nothing was skipped, with an empty string in that case.
                SmsReportDAO.insertBatchReportFail("api_sms_arrive_again", skipped.toString());
                map.put("reports", array);
                map.put("ids", ids.toString());
                // Entries from getStutas(list) are added to the map; recvs() later logs its fail
                // and succ keys.
                map.putAll(getStutas(list));
            }
            map.put("size", String.valueOf(n));

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);

        }

        return map;
    }

    /**
     * Wraps the given reports text under the key reports in a new map.
     */
    public Map<String, String> createRequestmap(String reports) {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            param_map.put("reports", reports);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param_map;
    }

    /**
     * Posts {"reports":[...]} to the report URL. A failed response triggers up to two retries one
     * second apart. If the third attempt also fails, the records are deleted anyway and are not
     * kept for a later pass. Returns "0" on success and "1" otherwise.
     */
    public String recvs(Map<String, Object> reports_map, String charset) {
        String result = "1";
        long begin = System.currentTimeMillis();
        if (reports_map != null && reports_map.size() > 0) {
            JSONArray reports = (JSONArray) reports_map.get("reports");
            String ids = (String) reports_map.get("ids");

            try {
                if (reports != null) {
                    String url = sp.getReportUrl();
                    JSONObject json = new JSONObject();
                    json.put("reports", reports);
                    String resp = HttpClientUtil.post(url, json, charset);
                    result = processResponses(resp, ids);
                    if ("1".equals(result)) {
                        //推送失败 重推
                        Thread.sleep(1000);
                        resp = HttpClientUtil.post(url, json, charset);
                        result = processResponses(resp, ids);
                        if ("1".equals(result)) {
                            Thread.sleep(1000);
                            resp = HttpClientUtil.post(url, json, charset);
                            result = processResponses(resp, ids);
                            if ("1".equals(result)) {
                                //推送失败删除信息
                                SmsReportDAO.deleteReportMongo(ids);
                            }
                        }
                    }
                    long duration = System.currentTimeMillis() - begin;
                    logger.info("sp:" + sp.getId() + ",reports:" + reports + ",url:" +
                            url + ",resp:" + resp + " (" + duration + "ms)");
                }

            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                logger.error("sp:" + sp.getId() + ",param_map:" + reports_map + ",url:" + sp.getReportUrl()
                        + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            logger.info("本次推送，sp:" + sp.getId() + ",faill:" + reports_map.get("fail") + ",succ:" + reports_map.get("succ") + ",\t推送结果（0：成功）:" + result);
        }
        return result;
    }

    /**
     * Deletes the records only when code is the string "0". Any other response leaves them and
     * returns "1", so recvs() retries.
     */
    public String processResponses(String resp, String ids) {
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                JSONObject json = JSON.parseObject(resp);
                String code = (String) json.get("code");
                if ("0".equals(code)) {
                    //推送成功删除信息
                    logger.info("deleteReportMongo:" + ids);
                    SmsReportDAO.deleteReportMongo(ids);
                    result = "0";
                }
            }

        } catch (Exception e) {
            logger.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Deletes the records by ids without looking at resp, which only appears in the error log;
     * returns "0" unless the delete throws.
     */
    public String processResponse(String resp, String ids) {
        String result = "1";
        try {
            SmsReportDAO.deleteReports(ids);
            result = "0";
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void close() {
        // run() sees the flag at its next loop check, after the current pass and sleep finish.
        stop = true;
    }

    @Override
    public boolean isPushReport() {
        // A null or empty report URL disables pushing and ends run().
        return sp.getReportUrl() != null && !"".equals(sp.getReportUrl());
    }

    @Override
    public SpInfo getSp() {
        return sp;
    }

    @Override
    public void setSp(SpInfo sp) {
        this.sp = sp;
    }

}
