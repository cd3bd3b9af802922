/*
 * Polls stored SMS replies for one SP and pushes them as JSON to that SP's reply URL. run() loops
 * while the thread is not stopped and a reply URL is set, calling process() and then sleeping.
 * process() fetches a batch through SmsReplyDAO and hands it to recv(). recv() posts the batch and
 * passes the response to processResponse(), which marks the batch's records either as pushed or
 * with a failure note. The SpInfo held in sp supplies the id, user name and URL throughout.
 */
package cn.com.talrolor.push.zhilianzhaoping;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZhiLianZhaoPingSmsReplyPushThread extends ReplyPushThread {

    private static Logger logger = LoggerFactory.getLogger(ZhiLianZhaoPingSmsReplyPushThread.class);
    /**
     * Read once when the class loads: the pause in milliseconds between polls, 2000 if unset.
     */
    private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);

    private String user = "";
    private String pwd = "";
    /**
     * Batch size asked of the DAO on each poll, read once at class load, default 1.
     */
    private static int returnSize = SystemMessage.getInteger("returnSize", 1);


    /**
     * The user name is copied out of sp here, so a later setSp() does not change the user that
     * process() passes to the DAO.
     */
    public ZhiLianZhaoPingSmsReplyPushThread(SpInfo sp) {
        this.sp = sp;
        this.pwd = sp.getPwd();
        this.user = sp.getUsername();

    }

    @Override
    public void run() {
        // isPushReply() is rechecked on every pass, so clearing the SP's reply URL ends the loop
        // at the next check.
        while (!stop && isPushReply()) {
            //若关闭工作线程开关,即停止将收到的上行推送给相应的后台,相当于屏蔽所有上行
            try {
                // Exceptions are caught on each pass so that one bad poll does not end the thread.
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
        // The map is expected to hold size, replys (a JSON array as text) and ids; a null map or a
        // missing size skips this pass.
        Map<String, String> map = SmsReplyDAO.getZhiLianReplysToJsonSubPort(spId, returnSize, user);
        if (map != null && map.get("size") != null) {
            int size = Integer.valueOf(map.get("size"));
            logger.info("findReply sp:" + spId + ",size:" + size);
            //推送
            if (size > 0) {
                // The returned status is not used here; record state is already updated inside
                // processResponse().
                recv(map, "utf-8");

            }
        }
    }


    /**
     * Returns "0" only when processResponse() saw success. It returns "1" for an empty map, a null
     * replys or an exception during the post, and in those cases the records are not updated.
     */
    public String recv(Map<String, String> reports_map, String charset) {
        String result = "1";
        long begin = System.currentTimeMillis();
        if (reports_map != null && reports_map.size() > 0) {
            String replys = reports_map.get("replys");
            String ids = reports_map.get("ids");

            String url = sp.getReplyUrl();
            try {
                if (replys != null) {
                    JSONObject json = new JSONObject();
                    // The replys text is parsed back into an array so the body is {"replys":[...]}
                    // rather than a quoted string.
                    json.put("replys", JSONArray.parse(replys));
                    String resp = HttpClientUtil.post(url, json, charset);
                    result = processResponse(resp, ids);
                    long duration = System.currentTimeMillis() - begin;
                    logger.info("replys:" + json + ",sp:" + sp.getId() + ",url:" +
                            url + ",resp:" + resp + " (" + duration + "ms)");
                }

            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                logger.error("replys:" + replys + ",sp:" + sp.getId() + ",url:" + sp.getReplyUrl()
                        + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);

            }
        }
        return result;
    }

    public static void main(String[] args) {
        ZhiLianZhaoPingSmsReplyPushThread thread =
                new ZhiLianZhaoPingSmsReplyPushThread(new SpInfo());
        String resp = "{\"code\":\"0\"}";
        thread.processResponse(resp, "1");
    }


    /**
     * Only a code field equal to the string "0" counts as success. An empty or null body, another
     * code or an unparsable body marks all ids with the failure note. A numeric code fails the
     * String cast and also takes the catch path.
     */
    public String processResponse(String resp, String ids) {
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                JSONObject json = JSON.parseObject(resp);
                String code = (String) json.get("code");
                if ("0".equals(code)) {
                    //推送成功更新记录
                    SmsReplyDAO.updateReplyRecordById(ids);
                    result = "0";
                } else {
                    SmsReplyDAO.updateReplyRecordById(ids, "推送失败！");
                }
            } else {
                SmsReplyDAO.updateReplyRecordById(ids, "推送失败！");
            }

        } catch (Exception e) {
            SmsReplyDAO.updateReplyRecordById(ids, "推送失败！");
            logger.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }


    @Override
    public boolean isPushReply() {
        // A null or empty URL means this SP takes no replies.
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
