/*
 * Polls stored SMS replies for one SP and pushes them as a JSON body to the SP's reply URL,
 * marking their ids once the response reads as an acknowledgement. run() alternates process() with
 * a pause. process() fetches up to returnSize replies through SmsReplyDAO and hands the map to
 * recv(), which posts it and lets processResponse() decide whether to mark the ids.
 */
package cn.com.talrolor.push.reply;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsReplyPushJSONThread extends ReplyPushThread {
    private static Logger logger = LoggerFactory
            .getLogger(SmsReplyPushJSONThread.class);

    /**
     * Pause between rounds in milliseconds, read once at class load with 2000 as the default.
     */
    private static int loop_reply_time = SystemMessage.getInteger(
            "loop_reply_time", 2000);

    private int returnSize = 400;

    public SmsReplyPushJSONThread(SpInfo sp) {
        // A push limit of "250" sets the batch to 250; "0" or "-5" keep 400, and "abc" keeps 400
        // and logs an error.
        if (StringUtils.isNotBlank(sp.getPushLimit())) {
            try {
                int limit = Integer.parseInt(sp.getPushLimit());
                if (limit > 0) {
                    returnSize = limit;
                }
            } catch (NumberFormatException e) {
                logger.error("Invalid push limit: " + sp.getPushLimit(), e);
            }
        }
        this.sp = sp;
    }

    @Override
    public void run() {

        // Both conditions are checked only between rounds, so close() takes effect after the
        // current post and sleep; exceptions and interrupted sleeps are printed and the loop goes
        // on.
        while (!stop && isPushReply()) {
            try {
                process();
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
        logger.info("findReply sp:" + spId);
        Map<String, String> map = SmsReplyDAO.getReplysToJsonSubPort(spId, returnSize);
        // The DAO map carries size, replys and ids; without a size nothing is pushed this round.
        if (map == null || map.get("size") == null) {
            return;
        }
        // A non-numeric size throws to run(), and 0 skips the post.
        int size = Integer.valueOf(map.get("size"));
        logger.info("findReply sp:" + spId + ",size:" + size);
        if (size > 0) {
            recv(map, "utf-8");
        }
    }

    public String recv(Map<String, String> reports_map, String charset) {
        String result = "1";
        long begin = System.currentTimeMillis();

        if (reports_map == null || reports_map.size() <= 0) {
            return result;
        }
        String replys = reports_map.get("replys");
        String ids = reports_map.get("ids");
        String url = sp.getReplyUrl();
        try {
            if (replys != null) {
                JSONObject json = new JSONObject();
                // The replys text is parsed and nested under one key, giving a body like
                // {"replys":[...]}; text that fails to parse lands in the catch, returning 1 with
                // the ids unmarked.
                json.put("replys", JSONArray.parse(replys));
                String resp = HttpClientUtil.post(url, json, charset);
                result = processResponse(resp, ids);
                long duration = System.currentTimeMillis() - begin;
                logger.info("replys:"
                        + json
                        + ",sp:" + sp.getId() + ",url:" + url + ",resp:"
                        + resp + " (" + duration + "ms)");
            }
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - begin;
            logger.error("replys:"
                    + replys
                    + ",sp:" + sp.getId() + ",url:" + sp.getReplyUrl()
                    + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
        }
        return result;
    }

    /**
     * Returns 0 and marks the ids only when the body looks like an acknowledgement. A null or
     * empty body returns 1. A body whose result field is 0 is accepted, so {"result":"10"} does
     * not count, nor does one that says unsucc.
     */
    public String processResponse(String resp, String ids) {
        String result = "1";
        try {
            // Lowercasing lets a key like Result match. A body with no succ that mentions result
            // but is not a JSON object makes parseObject throw, and the catch returns 1.
            if (resp != null
                    && !"".equals(resp)
                    && (resp.toLowerCase().replace("unsucc", "").contains("succ") || (resp
                    .toLowerCase().contains("result") && "0".equals(JSONObject
                    .parseObject(resp.toLowerCase()).getString("result")))
                    || resp.toLowerCase().replace("unsucc", "").contains("success")
                    || resp.toLowerCase().contains("\"result\":\"0\"") || resp
                    .toLowerCase().equals("0")
                    || resp.toLowerCase().equals("received"))) {
                SmsReplyDAO.updateReplyRecordById(ids);
                result = "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public boolean isPushReply() {
        return sp.getReplyUrl() != null && !"".equals(sp.getReplyUrl());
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
