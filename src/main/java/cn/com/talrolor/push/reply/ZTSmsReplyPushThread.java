/*
 * Polls stored SMS replies for one SP in batches of up to 100 and posts the replys text to the
 * SP's reply URL through postJson, retrying a push that fails. Success means a JSON response whose
 * Status is true and StatusCode is 200, and only then are the fetched ids marked. run() alternates
 * process() with a pause until closed or the reply URL is cleared, and a failing round can hold
 * the thread for several minutes.
 */
package cn.com.talrolor.push.reply;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZTSmsReplyPushThread extends ReplyPushThread {
    private static Logger logger = LoggerFactory
            .getLogger(ZTSmsReplyPushThread.class);

    private SpInfo sp;

    private static int loop_reply_time = SystemMessage.getInteger(
            "loop_reply_time", 2000);

    private int returnSize = 100;

    public ZTSmsReplyPushThread(SpInfo sp) {
        this.sp = sp;
    }

    @Override
    public void run() {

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
        Map<String, String> map = SmsReplyDAO
                .getZTReplys(spId, returnSize);
        if (map == null || map.get("size") == null) {
            return;
        }
        int size = Integer.valueOf(map.get("size"));
        // The whole map, reply text included, is logged at info level each round that returns a
        // size.
        logger.info("findReply sp:" + spId + "########map" + map);
        if (size > 0) {
            recv(map, "utf-8");
        }
    }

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

        String url = sp.getReplyUrl();
        try {
            // A map without replys posts nothing and returns 1.
            if (replys != null) {

                // on failure retry after 5 s, then once more after 3 min
                String resp = HttpClientUtil.postJson(url, replys, charset);
                result = processResponse(resp, ids);
                // Every attempt reposts the same replys text, and processResponse marks the ids on
                // the first success, which skips the rest. Three non-success answers make a round
                // last about 185 s plus request time, and only the last resp is logged.
                if (!"0".equals(result)) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    resp = HttpClientUtil.postJson(url, replys, charset);
                    result = processResponse(resp, ids);
                    if (!"0".equals(result)) {
                        try {
                            Thread.sleep(180000);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        resp = HttpClientUtil.postJson(url, replys, charset);
                        result = processResponse(resp, ids);
                    }
                }
                long duration = System.currentTimeMillis() - begin;
                logger.info(Thread.currentThread().getName() + ":replys:"
                        + replys + ",resp:" + resp + " (" + duration + "ms)");
            }
        } catch (Exception e) {
            // Reached when any post above or a response parse throws. One more post follows a 5 s
            // pause and, only if that also throws, another after 180 s; a non-success answer here
            // is not retried, so a round makes at most five posts.
            try {
                Thread.sleep(5000);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            String resp = null;
            try {
                resp = HttpClientUtil.postJson(url, replys, charset);
                result = processResponse(resp, ids);
            } catch (Exception e1) {

                e1.printStackTrace();
                try {
                    Thread.sleep(180000);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                try {
                    resp = HttpClientUtil.postJson(url, replys, charset);
                    result = processResponse(resp, ids);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            // The message logged is the first exception's, even when a retry in this block
            // succeeded.
            long duration = System.currentTimeMillis() - begin;
            logger.error(Thread.currentThread().getName() + ":replys:"
                    + replys + ",resp:" + e.getMessage() + " (" + duration
                    + "ms)", e);
        }
        return result;

    }

    public String processResponse(String resp, String ids) {
        String result = "1";
        // Parsing runs before the try, so a body that is not a JSON object throws out to recv,
        // whose catch starts its retry path.
        JSONObject res = JSON.parseObject(resp);
        logger.debug("#####resp" + resp);
        try {
            if (resp != null && !"".equals(resp)) {
                // A missing Status or StatusCode unboxes null and throws inside the try, which
                // logs it and leaves 1; Status true with StatusCode 201 also leaves 1.
                if (res.getBoolean("Status")
                        && res.getInteger("StatusCode").intValue() == 200) {
                    SmsReplyDAO.updateReplyRecordById(ids);
                    result = "0";
                }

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

}
