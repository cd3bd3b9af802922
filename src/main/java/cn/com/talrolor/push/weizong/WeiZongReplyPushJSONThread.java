/*
 * Polls pending reply records for one SP and posts them as JSON to that SP's reply URL. run
 * repeats process and then sleeps loop_reply_time ms, for as long as the thread is not stopped and
 * a reply URL is set. process fetches up to returnSize records from SmsReplyDAO as a map holding
 * "size", a JSON array string under "replys" and the matching "ids". recv puts the array under
 * "delivers" next to a timestamp and posts it. If the answer is not "ok", recv retries twice on
 * the same thread, after 5 and then 10 minutes.
 */
package cn.com.talrolor.push.weizong;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiZongReplyPushJSONThread extends ReplyPushThread {

    private static Logger logger = LoggerFactory.getLogger(WeiZongReplyPushJSONThread.class);

    /**
     * Read once when the class loads; falls back to 2000 ms when the setting is absent.
     */
    private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);

    /**
     * FastDateFormat is thread-safe, so one static instance can serve every thread.
     */
    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Upper limit on records fetched per poll.
     */
    private int returnSize = 10;


    public WeiZongReplyPushJSONThread(SpInfo sp) {
        this.sp = sp;
    }

    @Override
    public void run() {
        // isPushReply is checked again each round, so a later setSp with an empty URL ends the
        // loop. The sleep also runs after a failed round.
        while (!this.stop && this.isPushReply()) {
            try {
                this.process();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(loop_reply_time);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void process() {
        String spId = sp.getId();
        String url = sp.getReplyUrl();

        //获取上行数据
        logger.info("findReply sp:" + spId);
        Map<String, String> map = SmsReplyDAO.getReplysWeiZongToJsonSubPort(spId, returnSize);
        // A null map or a missing "size" means nothing was fetched, so nothing is posted.
        if (map == null || map.get("size") == null) {
            return;
        }
        // A non-numeric size throws NumberFormatException, which run catches and prints.
        int size = Integer.valueOf(map.get("size"));
        logger.info("findReply sp:" + spId + ",size:" + size);
        if (size > 0) {
            this.recv(map, "utf-8", url);
        }
    }

    /**
     * Returns "0" when a post is acknowledged and "1" otherwise, including for an empty map or
     * blank replys. One call can block for about 15 minutes plus three HTTP calls. process ignores
     * the return value.
     */
    public String recv(Map<String, String> reports_map, String charset, String url) {
        //1表示需要重新推送
        String result = "1";

        long begin = System.currentTimeMillis();
        if (reports_map != null && reports_map.size() > 0) {
            String replys = reports_map.get("replys");
            String ids = reports_map.get("ids");
            try {
                if (StringUtils.isNotBlank(replys)) {
                    //返回的是ok   返回的是成功
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("timestamp", sdf.format(new Date()));
                    // If replys does not parse as a JSON array, the catch below logs it, result
                    // stays "1", and the records are not updated here.
                    JSONArray jsonArray = JSONArray.parseArray(replys);
                    requestJson.put("delivers", jsonArray);
                    String resp = HttpClientUtil.post(url, requestJson, charset);
                    long duration = System.currentTimeMillis() - begin;
                    logger.info("replys:" + requestJson + ",sp:" + sp.getId() + ",url:" + url + ",resp:" + resp + " (" + duration + "ms)");

                    // requestJson is built once, so each retry resends the same body, including the
                    // timestamp of the first attempt.
                    result = processResponse(resp, ids);
                    //失败的情况下，五分钟后再次推送
                    if (result.equals("1")) {
                        logger.error("第一次推送失败,等待第二次推送，sp:" + sp.getId() + ",resp:" + resp + ",上行处理结果:" + result);
                        // The sleep is inside the try, so an interrupt lands in the catch and
                        // drops the remaining attempts.
                        Thread.sleep(300000L);

                        resp = HttpClientUtil.post(url, requestJson, charset);
                        result = processResponse(resp, ids);
                        if (result.equals("1")) {
                            logger.error("第二次推送失败,等待第三次推送，sp:" + sp.getId() + ",resp:" + resp + ",上行处理结果:" + result);
                            //第二次失败后十分钟再次推送
                            Thread.sleep(600000L);

                            resp = HttpClientUtil.post(url, requestJson, charset);
                            result = processResponse(resp, ids);
                            if (result.equals("1")) {
                                // The update that follows is the same one the success path makes,
                                // so after the third failure the ids are marked as they would be
                                // after a delivery.
                                logger.error("三次推送失败不推送，sp:" + sp.getId() + ",resp:" + resp + ",上行处理结果:" + result);
                                //三次失败后不再推送，更新记录
                                SmsReplyDAO.updateReplyRecordById(ids);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                logger.error("replys:" + replys + ",sp:" + sp.getId() + ",url:" + sp.getReplyUrl() + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }


    /**
     * Success needs a body equal to "ok" in any letter case. For example, "OK" gives "0", while "
     * ok" or "ok\n" gives "1". If the update throws, result stays "1" and recv goes on retrying.
     */
    public String processResponse(String resp, String ids) {
        String result = "1";
        try {
            if (StringUtils.isNotBlank(resp) && "ok".equals(resp.toLowerCase())) {
                SmsReplyDAO.updateReplyRecordById(ids);
                result = "0";
            }
            logger.info("sp:" + sp.getId() + "，resp:" + resp + ",上行处理结果(1:重新推送)：" + result);
        } catch (Exception e) {
            logger.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }


    @Override
    public boolean isPushReply() {
        // A null or empty URL disables pushing. A URL made only of spaces still counts as set.
        return this.sp.getReplyUrl() != null && !"".equals(this.sp.getReplyUrl());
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
