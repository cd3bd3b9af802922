/*
 * Pushes delivery reports for one SP to its report URL in batches and deletes the pushed reports
 * from MongoDB once the SP accepts them. run repeats process with a pause while the thread is not
 * stopped and a report URL is set. findReport reads up to returnSize reports, groups them by
 * TASKID, keeps those of a single customerNo and builds the signed query string along with their
 * ids. recvs posts that string, and processResponses deletes the ids on a "success" status.
 * Reports that are not deleted stay in storage and are read again in a later round.
 */
package cn.com.talrolor.push.yuantong;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.FileIntervalWriter;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuanTongSmsReportPushThread extends ReportPushThread{

    private static Logger logger = LoggerFactory.getLogger(YuanTongSmsReportPushThread.class);
    private SpInfo sp;
    /**
     * Pause in milliseconds between rounds, with 2000 as the default.
     */
    private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000);
    private static String report_fail_path = SystemMessage.getString("report_fail_path");
    private FileIntervalWriter fail_writer = new FileIntervalWriter(report_fail_path, "yuantong_report_fail_");
    private String user = "";
    private String pwd = "";
    /**
     * Mixed into the MD5 password in findReport together with the request timestamp and pwd.
     */
    private static String salt = SystemMessage.getString("yuantong_salt", "123456");
    /**
     * Maximum number of reports read per query; a batch of exactly this size is taken as a sign
     * that more are waiting.
     */
    private int returnSize = 100;

    public YuanTongSmsReportPushThread(SpInfo sp) {
        this.sp = sp;
        this.pwd = sp.getPwd();
        this.user = sp.getId();
    }

    @Override
    public void run() {
        while(!this.stop && this.isPushReport()) {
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
        String spId = this.sp.getId();
        // 查询状态报告
        Map<String, Object> map = findReport(spId);
        // "size" counts the reports put into the request, not the records read.
        int size = Integer.valueOf((String)map.get("size"));
        // a batch that is not accepted ends the round until after the pause
        while (!stop && size > 0 && size == returnSize){
            if (!"0".equals(recvs(map, "utf-8"))) {
                return;
            }
            map = findReport(spId);
            size = Integer.valueOf((String)map.get("size"));
        }

        // The final short batch is sent once and its result is not checked; if it is refused, its
        // reports stay for the next round.
        if(size > 0){
            recvs(map,"utf-8");
        }

    }

    public Map<String,Object> findReport(String spId) {
        Map<String, Object> map = new HashMap<>();
        try {
            // 当前时间
            long begintime = System.currentTimeMillis();
            List<YuanTongVO> yuanTongVOS = new ArrayList<>();
            logger.info("findReport sp:" + spId);
            int n = 0;
            StringBuilder stringBuilder;
            List<DBObject> list = SmsReportDAO.getReportsLimit(spId, returnSize);
            long end = System.currentTimeMillis();
            if (list == null || list.size() <= 0) {
                // On an empty read the map holds only a "size" of "0", so process sends nothing.
                map.put("size",String.valueOf(n));
                return map;
            }
            logger.info(spId + ",report size:" + list.size() + "(" + (end - begintime) + "ms)");
            StringBuilder ids = new StringBuilder();
            // Grouping gives each report a position within its task: seqIndex is its 1-based index
            // in the group and seqNo is the group's full size.
            Map<String, List<DBObject>> taskReports = list.stream().collect(Collectors.groupingBy(e -> String.valueOf(e.get("TASKID"))));
            // One request carries one customerNo: reports of another customer wait for a later
            // request.
            String[] batchCustomerNo = { null };
            taskReports.forEach((k, v) -> {
                for (int i = 0; i < v.size(); i++) {
                    DBObject obj = v.get(i);
                    try {
                        String id = obj.get("_id").toString();
                        // A RESULT of "0" means delivered; any other RESULT takes the DESC code as
                        // normalized by getDesc.
                        String result = String.valueOf(obj.get("RESULT")).equals("0") ? "DELIVRD" : getDesc((String) obj.get("DESC"));
                        String sn = (String) obj.get("SN");
                        // 截取状态码
                        String desc = "DELIVRD".equals(obj.get("DESC").toString()) ? "000" : getDesc((String) obj.get("DESC")).replace("YT","");
                        // SN holds the msgId and the customerNo separated by a comma. A record
                        // without the comma throws, is logged and is left out.
                        String[] split = sn.split(",");
                        String msgId = split[0];
                        String customerNo = split[1];
                        if (batchCustomerNo[0] == null) {
                            batchCustomerNo[0] = customerNo;
                        } else if (!batchCustomerNo[0].equals(customerNo)) {
                            // Skipped records are not added to ids, so they are not deleted and
                            // remain in storage.
                            continue;
                        }
                        YuanTongVO yuanTongVO = new YuanTongVO();
                        yuanTongVO.setCustomerNo(customerNo);
                        yuanTongVO.setMsgId(msgId);
                        yuanTongVO.setDesc(desc);
                        yuanTongVO.setResult(result);
                        yuanTongVO.setSeqIndex(i + 1);
                        yuanTongVO.setSeqNo(v.size());
                        yuanTongVOS.add(yuanTongVO);
                        ids.append(id + ",");
                    } catch (Exception e) {
                        String report = getReportString(spId, obj);
                        logger.error("查询sql失败：" + e.getMessage() + ",异常数据：" + report, e);
                    }
                }
            });
            // Every record of the batch has the customerNo that is sent.
            String customerNo = "";
            List<String> array = new ArrayList<>();
            for (YuanTongVO yuanTongVO : yuanTongVOS) {
                stringBuilder = new StringBuilder();
                //msgId/序列个数/序列号/状态码/返回信息
                stringBuilder.append(yuanTongVO.getMsgId()).append("/");
                stringBuilder.append(yuanTongVO.getSeqNo()).append("/");
                stringBuilder.append(yuanTongVO.getSeqIndex()).append("/");
                stringBuilder.append(yuanTongVO.getResult()).append("/");
                stringBuilder.append(yuanTongVO.getDesc());
                customerNo = yuanTongVO.getCustomerNo();
                // n ends up as the number of entries in rts.
                n++;
                array.add(stringBuilder.toString());
            }
            long timestamp = System.currentTimeMillis();
            //将timestamp、salt和pwd相连并进行md5加密，得到password
            String md5 = MD5Util.getMD5(String.valueOf(timestamp) + salt + pwd);
            StringBuilder urlParams = new StringBuilder();
            // Example: two reports of one task give rts "a/2/1/DELIVRD/000,b/2/2/YT006/006".
            String join = String.join(",", array);
            urlParams.append("rts=").append(join);
            urlParams.append("&user=").append(user);
            urlParams.append("&password=").append(md5);
            urlParams.append("&timestamp=").append(timestamp);
            urlParams.append("&command=MULTI_RT_REQUEST&customerNo=").append(customerNo);
            map.put("reports",urlParams.toString());
            // The trailing comma is removed so that ids is a plain comma-separated list of _id
            // values; when no record was kept, the map has no "ids" key.
            if(ids != null && ids.toString().endsWith(",")){
                String str = ids.toString().substring(0,ids.toString().length() - 1);
                map.put("ids",str);
            }
            // Entries from getStutas are merged in, and recvs later logs the "fail" and "succ"
            // keys.
            map.putAll(getStutas(list));
            map.put("size",String.valueOf(n));
        } catch (Exception e) {
            logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
        }
        return map;
    }

    public String recvs(Map<String, Object> reports_map, String charset) {
        String result = "1";
        long begin = System.currentTimeMillis();
        if (reports_map == null || reports_map.size() <= 0) {
            return result;
        }
        String reports = (String)reports_map.get("reports");
        String ids = (String)reports_map.get("ids");
        try {
            if (reports != null) {
                String url = this.sp.getReportUrl();
                // The reports go in the query string, and the form body is empty.
                String resp = HttpClientUtil.post(url+"?"+reports,new HashMap<>());
                // 响应处理
                result = processResponses(resp,ids);
                long duration = System.currentTimeMillis() - begin;
                logger.info(Thread.currentThread().getName()+":param_map:"+reports+",resp:" + resp + " (" + duration + "ms)");
            }
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - begin;
            logger.error(Thread.currentThread().getName()+":param_map:"+reports+",resp:" + e.getMessage() + " (" + duration + "ms)", e);
        }

        if (reports_map != null) {
            logger.info("本次推送，sp:" + sp.getId() + ",faill:" + reports_map.get("fail") + ",succ:" + reports_map.get("succ") + ",\t推送结果（0：成功）:" + result);
        }
        return result;
    }

    public String processResponses(String resp, String ids) {
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)){
                JSONObject json = JSON.parseObject(resp);
                // The status check ignores case. Any other status leaves the result at "1" and the
                // reports in storage.
                if(Objects.equals(json.getString("status").toLowerCase(), "success")){
                    logger.info("deleteReportMongo:"+ids);
                    SmsReportDAO.deleteReportMongo(ids);
                    result = "0";
                }
            }
        } catch (Exception e) {
            // A response that cannot be read, such as bad JSON or a missing status, pauses this
            // thread for 100 seconds before logging, which also delays the next attempt with the
            // same batch.
            try {
                Thread.sleep(100000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            logger.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void close() {
        // run stops after the current round and pause, and process also checks stop between
        // batches.
        stop = true;
    }

    @Override
    public boolean isPushReport() {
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

    private String getDesc(String desc){
        // Codes that already start with "YT" pass through unchanged; any other code becomes
        // "YT999" unless the switch lists it.
        if(StringUtils.isNotBlank(desc) && desc.startsWith("YT")){
            return desc;
        }
        String description = "YT999";
        switch (desc){
            case "DB:1040" : description = "YT006"; break;
            case "DB:1035" : description = "YT006"; break;
            case "DB:0007" : description = "YT007"; break;
            case "DB:1045" : description = "YT009"; break;
        }
        return description;
    }

    /**
     * Builds a tab-separated NAME=value line from the report's fields for error logs, and absent
     * fields print as "null".
     */
    public static String getReportString(String spid, DBObject obj) {
        StringBuffer buff = new StringBuffer();
        buff.append("TASKID=");
        buff.append(obj.get("TASKID"));
        buff.append("\t");
        buff.append("SPID=");
        buff.append(spid);
        buff.append("\t");
        buff.append("CALLMDN=");
        buff.append(obj.get("CALLMDN"));
        buff.append("\t");
        buff.append("MDN=");
        buff.append(obj.get("MDN"));
        buff.append("\t");
        buff.append("DESC=");
        buff.append(obj.get("DESC"));
        buff.append("\t");
        buff.append("RESULT=");
        buff.append(obj.get("RESULT"));
        buff.append("\t");
        buff.append("SN=");
        buff.append(obj.get("SN"));
        buff.append("\t");
        buff.append("SIZES=");
        buff.append(obj.get("SIZES"));
        buff.append("\t");
        buff.append("STAT=");
        buff.append(obj.get("STAT"));
        buff.append("\t");
        buff.append("SENDTIME=");
        buff.append(obj.get("SENDTIME"));
        buff.append("\t");
        buff.append("ARRIVE_TIME=");
        buff.append(obj.get("ARRIVE_TIME"));
        buff.append("\t");
        buff.append("NUM=");
        buff.append(obj.get("NUM"));
        buff.append("\t");
        return buff.toString();
    }
}
