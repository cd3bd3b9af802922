/*
 * Pushes delivery reports for one SP, read from MongoDB through SmsReportDAO, to the SP's report
 * URL as a bare JSON array. run repeats process and then sleeps loop_report_time ms, for as long
 * as the thread is not stopped and a report URL is set. process pulls pages of up to returnSize
 * rows through findJSONReport, which turns each row into the receiver's field names and records
 * the ids of the rows it converted. recvs posts the array, and processResponses deletes those rows
 * when the reply has code 0; otherwise it copies them into api_sms_arrive_again. Rows that fail
 * conversion are copied into that same collection.
 */
package cn.com.talrolor.push.weizong;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.MdnProvinceUtil;
import cn.com.talrolor.push.util.MdnRegexUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiZongReportPushJSONThread extends ReportPushThread {

    private static Logger logger = LoggerFactory.getLogger(WeiZongReportPushJSONThread.class);

    /**
     * The SP whose reports are read and whose report URL is used by every method here.
     */
    private SpInfo sp;

    /**
     * Read once when the class loads; 1000 ms when the setting is absent.
     */
    private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 1000);

    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Page size, used both for the query limit and for the "full page" test in process.
     */
    private int returnSize = 10;


    public WeiZongReportPushJSONThread(SpInfo sp) {
        this.sp = sp;
    }

    @Override
    public void run() {
        while (!this.stop && this.isPushReport()) {
            try {
                this.process();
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
        Map<String, Object> map = this.findJSONReport(spId);
        // "size" is missing only if findJSONReport threw before storing it. Integer.valueOf then
        // throws, and run logs the error and sleeps before the next round.
        int size = Integer.valueOf((String) map.get("size"));
        // Keeps draining while a full page comes back. size counts only rows converted without
        // error. With returnSize 10 and one bad row, size is 9, so the loop ends after that push
        // and remaining rows wait for the next round after loop_report_time, as they do when a
        // push fails.
        while (!stop && size > 0 && size == returnSize) {
            // A failed push stops draining for this round. The unsent rows are tried again after
            // the sleep.
            if (!"0".equals(this.recvs(map, "utf-8"))) {
                return;
            }
            map = this.findJSONReport(spId);
            size = Integer.valueOf((String) map.get("size"));
        }
        // A partial page is pushed once, and its result is not checked.
        if (size > 0) {
            this.recvs(map, "utf-8");
        }
    }

    /**
     * Builds the map that recvs consumes. "size" holds the count of converted rows as a string.
     * When rows were read, the map also holds "reports" (the JSON array), "ids" (comma-terminated,
     * e.g. "a,b,") and the entries from getStutas(listShort). With no rows, only "size" = "0" is
     * set.
     */
    public Map<String, Object> findJSONReport(String spId) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            long begintime = System.currentTimeMillis();
            logger.info("findReport sp:" + spId);
            //获取数据
            List<DBObject> listShort = SmsReportDAO.getReportsLimit(spId, returnSize);
            long end = System.currentTimeMillis();
            int n = 0;
            //省份列表
            Map<String, String> province = getProvince();
            if (listShort != null && listShort.size() > 0) {
                logger.info(spId + ",report size:" + listShort.size() + "(" + (end - begintime) + "ms)");
                //返回的对象id
                StringBuffer ids = new StringBuffer();
                StringBuffer skipped = new StringBuffer();
                JSONArray array = new JSONArray();
                for (int i = 0; i < listShort.size(); i++) {
                    DBObject obj = listShort.get(i);
                    JSONObject subjson = new JSONObject();
                    try {
                        // A row without _id throws here, is skipped, and is recorded as "null," in
                        // skipped.
                        String id = obj.get("_id").toString();
                        String mdn = (String) obj.get("MDN");
                        String result = (String) obj.get("RESULT");
                        String taskid = (String) obj.get("TASKID");
                        String callmdn = (String) obj.get("CALLMDN");
                        String desc = (String) obj.get("DESC");
                        String arrive_time = (String) obj.get("ARRIVE_TIME");
                        String num = (String) obj.get("NUM");
                        //运营商类型
                        Integer otype = 0;
                        if (obj.containsField("OTYPE")) {
                            otype = (Integer) obj.get("OTYPE");
                        } else {
                            otype = MdnRegexUtil.getInstance().isValid(mdn);
                        }

                        String[] parsePatterns = {"yyyyMMddHHmmss"};
                        // ARRIVE_TIME must match yyyyMMddHHmmss. A null or other format throws and
                        // skips the row; otherwise the time is re-emitted as yyyy-MM-dd HH:mm:ss.
                        subjson.put("receiveTime", fdf.format(DateUtils.parseDate(arrive_time, parsePatterns)));
                        subjson.put("mobile", mdn);
                        subjson.put("code", result);
                        subjson.put("messageId", taskid);
                        subjson.put("errMsg", desc);
                        // "code" carries the raw RESULT, and only the value "0" counts as a
                        // delivery in the description.
                        if ("0".equals(result)) {
                            subjson.put("description", "用户短信送达成功");
                        } else {
                            subjson.put("description", "用户短信送达失败");
                        }
                        subjson.put("smsId", num);
                        // "session" is always present, as the empty string when SN is missing or
                        // empty.
                        if (obj.get("SN") != null && !"".equals(obj.get("SN"))) {
                            String sn = (String) obj.get("SN");
                            subjson.put("session", sn);
                        } else {
                            subjson.put("session", "");
                        }
                        //通道扩展号
                        subjson.put("sendNo", callmdn);

                        // An operator type other than 1, 2 or 3 leaves "isp" out of the entry. A
                        // null otype throws on unboxing and skips the row.
                        if (otype == 1) {
                            subjson.put("isp", "unicom");
                        } else if (otype == 2) {
                            //yidong
                            subjson.put("isp", "gmcc");
                        } else if (otype == 3) {
                            //telcom
                            subjson.put("isp", "cdma");
                        }

                        // mdn must have at least seven characters. A shorter or null mdn throws,
                        // and the row is left out of both the array and ids and moved to
                        // api_sms_arrive_again, as a row with a bad time is.
                        String mdnProvince = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
                        // When the looked-up name is not in the province map, "district" is set to
                        // null.
                        subjson.put("district", province.get(mdnProvince));
                        subjson.put("smsType", "1");
                        subjson.put("scene", "1");
                        array.add(subjson);

                        // An id is appended only after its entry is in the array, so the ids later
                        // deleted or copied match exactly what was posted.
                        ids.append(id + ",");
                        n++;
                    } catch (Exception e) {
                        logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
                        skipped.append(obj.get("_id") + ",");
                    }
                }
                // Runs once per page with the ids of every skipped row, so those rows are copied
                // into api_sms_arrive_again before the push.
                SmsReportDAO.insertBatchReportFail("api_sms_arrive_again", skipped.toString());
                map.putAll(getStutas(listShort));
                map.put("reports", array);
                map.put("ids", ids.toString());
            }
            // Stays "0" when the query returns null or no rows.
            map.put("size", String.valueOf(n));
        } catch (Exception e) {
            // A failure in the query or the later DAO calls lands here, and the map may come back
            // without "size".
            logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
        }
        return map;
    }

    /**
     * Wraps a reports string under the "reports" key.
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
     * Returns "0" only when processResponses accepts the reply. If the post throws,
     * processResponses is never reached, so the rows are neither deleted nor copied, and result
     * stays "1".
     */
    public String recvs(Map<String, Object> reports_map, String charset) {
        //1表示需要重新推送
        String result = "1";

        long begin = System.currentTimeMillis();
        if (reports_map != null && reports_map.size() > 0) {
            JSONArray reports = (JSONArray) reports_map.get("reports");
            String ids = (String) reports_map.get("ids");
            try {
                if (reports != null && reports.size() > 0) {
                    String url = sp.getReportUrl();
                    String resp = HttpClientUtil.post(url, reports.toJSONString(), charset);
                    result = processResponses(resp, ids);
                    long duration = System.currentTimeMillis() - begin;
                    logger.info("sp:" + sp.getId() + ",reports:" + reports + ",url:" + url + ",resp:" + resp + " (" + duration + "ms)");
                }
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                logger.error("sp:" + sp.getId() + ",param_map:" + reports_map + ",url:" + sp.getReportUrl() + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            // Logs the "fail" and "succ" entries that getStutas put into the map, whatever the
            // outcome.
            logger.info("本次推送，sp:" + sp.getId() + ",faill:" + reports_map.get("fail") + ",succ:" + reports_map.get("succ") + ",\t推送结果（0：成功）:" + result);
        }
        return result;
    }


    /**
     * Decides the fate of the posted ids from the JSON reply. For example, {"code":0} deletes them
     * and returns "0", while {"code":1}, a reply with no code, or a blank body copies them to
     * api_sms_arrive_again and returns "1". A body that is not JSON throws during parsing, so
     * nothing is deleted or copied.
     */
    public String processResponses(String resp, String ids) {
        //是否需要重新推送，默认为1（需要）
        String result = "1";
        try {
            if (StringUtils.isNotBlank(resp)) {
                JSONObject respJson = JSON.parseObject(resp);
                Integer code = respJson.getInteger("code");
                //成功删除数据
                if (code != null && code == 0) {
                    logger.info("deleteReportMongo:" + ids);
                    SmsReportDAO.deleteReportMongo(ids);
                    result = "0";
                } else {
                    //失败备份数据
                    logger.info("deleteReportMongo:" + ids);
                    SmsReportDAO.insertBatchReportFail("api_sms_arrive_again", ids);
                }
            } else {
                logger.info("insetReportMongo|api_sms_arrive_again:" + ids);
                SmsReportDAO.insertBatchReportFail("api_sms_arrive_again", ids);
            }
            logger.info("sp:" + sp.getId() + "，resp:" + resp + ",回执处理结果(1:重新推送)：" + result);
        } catch (Exception e) {
            logger
                    .error(resp + "_" + e.getMessage(), e);
        }
        return result;

    }


    /**
     * Province names are mapped to the short codes sent as "district". A new map is built on each
     * call.
     */
    public Map<String, String> getProvince() {
        Map<String, String> provinceMap = new HashMap<String, String>();

        provinceMap.put("北京", "bj");
        provinceMap.put("上海", "sh");
        provinceMap.put("天津", "tj");
        provinceMap.put("重庆", "cq");
        provinceMap.put("香港", "xg");
        provinceMap.put("澳门", "am");
        provinceMap.put("安徽", "ah");
        provinceMap.put("福建", "fj");
        provinceMap.put("广东", "gd");
        provinceMap.put("广西", "gx");
        provinceMap.put("贵州", "gz");
        provinceMap.put("甘肃", "gs");
        provinceMap.put("海南", "hain");
        provinceMap.put("河北", "he");
        provinceMap.put("河南", "hn");
        provinceMap.put("黑龙江", "hlj");
        provinceMap.put("湖北", "hb");
        provinceMap.put("湖南", "hun");
        provinceMap.put("吉林", "jl");
        provinceMap.put("江苏", "js");
        provinceMap.put("江西", "jx");
        provinceMap.put("辽宁", "ln");
        provinceMap.put("内蒙古", "nmg");
        provinceMap.put("宁夏", "nx");
        provinceMap.put("青海", "qh");
        provinceMap.put("陕西", "sn");
        provinceMap.put("山西", "sx");
        provinceMap.put("山东", "sd");
        provinceMap.put("四川", "sc");
        provinceMap.put("台湾", "tw");
        provinceMap.put("西藏", "xz");
        provinceMap.put("新疆", "xj");
        provinceMap.put("云南", "yn");
        provinceMap.put("浙江", "zj");

        return provinceMap;
    }

    @Override
    public void close() {
        // Both run and the draining loop in process check stop, so the thread ends after its
        // current push or sleep.
        this.stop = true;
    }

    @Override
    public boolean isPushReport() {
        // Null or empty disables pushing. A URL made only of spaces still passes.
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
