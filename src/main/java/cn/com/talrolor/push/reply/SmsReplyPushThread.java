/*
 * Polls stored SMS replies for one SP and posts them, wrapped in a map under the key replys, to
 * the SP's reply URL, marking their ids when the response is empty or reads as an acknowledgement.
 * run() alternates process() with a pause until closed or the reply URL is cleared. process()
 * picks one of two DAO queries by SP id and passes the result to recv(), which posts and lets
 * processResponse() decide.
 */
package cn.com.talrolor.push.reply;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsReplyPushThread extends ReplyPushThread {
    private static Logger logger = LoggerFactory.getLogger(SmsReplyPushThread.class);

    private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);

    /**
     * Comma-separated SP ids compared exactly, so "a, b" lists "a" and " b"; the empty default
     * splits to one empty entry.
     */
    private static String push_signid_sp = SystemMessage.getString("push_signid_sp", "");
    private int returnSize = 400;

    public SmsReplyPushThread(SpInfo sp) {
        this.sp = sp;
    }

    @Override
    public void run() {

        // Exceptions and interrupted sleeps are printed and the loop goes on; only close() or an
        // empty reply URL ends it, checked between rounds.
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

        List<String> pushSignIdSp = Arrays.asList(push_signid_sp.split(","));
        logger.info("findReply sp:" + spId + ",pushSignIdSp:" + pushSignIdSp);
        Map<String, String> map = null;
        // Listed SPs use getReplysToJson2, all others getReplysToJson; the same size, replys and
        // ids keys are read from either.
        if (pushSignIdSp.contains(spId)) {
            map = SmsReplyDAO.getReplysToJson2(spId, returnSize);
        } else {
            map = SmsReplyDAO.getReplysToJson(spId, returnSize);
        }

        if (map == null || map.get("size") == null) {
            return;
        }
        // A non-numeric size throws to run(), and 0 posts nothing.
        int size = Integer.valueOf(map.get("size"));
        logger.info("findReply sp:" + spId + ",size:" + size);
        if (size > 0) {
            recv(map, "utf-8");
        }
    }

    /**
     * Wraps the replys text unchanged; a null replys gives a map holding a null value.
     */
    public Map<String, String> createRequestmap(String replys) {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            param_map.put("replys", replys);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return param_map;
    }

    public String recv(Map<String, String> reports_map, String charset) {
        String result = "1";
        long begin = System.currentTimeMillis();

        if (reports_map == null || reports_map.size() <= 0) {
            return result;
        }
        String replys = reports_map.get("replys");
        String ids = reports_map.get("ids");
        Map<String, String> param_map = createRequestmap(replys);
        String url = sp.getReplyUrl();
        try {
            // createRequestmap returns a new map on every call, so this branch runs even when
            // replys is null.
            if (param_map != null) {
                String resp = HttpClientUtil.post(url, param_map, charset);
                result = processResponse(resp, ids);
                long duration = System.currentTimeMillis() - begin;
                logger.info("param_map:" + param_map + ",sp:"
                        + sp.getId() + ",url:" + url + ",resp:" + resp + " ("
                        + duration + "ms)");
            }
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - begin;
            logger.error("param_map:" + param_map + ",sp:"
                    + sp.getId() + ",url:" + sp.getReplyUrl() + ",resp:"
                    + e.getMessage() + " (" + duration + "ms)", e);

            // After a failed post the thread waits 3 s here and then loop_reply_time in run(), 5 s
            // in all with the 2000 ms default.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        return result;

    }

    /**
     * 0 means the ids were marked as pushed, and 1 means they were not. Only a non-empty body that
     * matches none of the acknowledgement patterns returns 1. A body whose result field is 0 is
     * accepted, and one that says unsucc is not.
     */
    public String processResponse(String resp, String ids) {
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                // If a body has no succ but mentions result and is not a JSON object, parseObject
                // throws and the catch returns 1.
                if (resp.toLowerCase().replace("unsucc", "").contains("succ")
                        || resp.toLowerCase().replace("unsucc", "").contains("success")
                        || (resp.toLowerCase().contains("result") && "0".equals(JSONObject
                        .parseObject(resp.toLowerCase()).getString("result")))
                        || resp.toLowerCase().equals("0")
                        || resp.toLowerCase().equals("received")
                ) {
                    // result turns 0 only after the update returns, so a failing update also
                    // leaves 1.
                    SmsReplyDAO.updateReplyRecordById(ids);
                    result = "0";
                }

            } else {
                // an empty response also counts as delivered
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
