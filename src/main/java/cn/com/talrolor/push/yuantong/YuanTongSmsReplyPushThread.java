/*
 * Polls stored SMS replies for one SP, posts them to that SP's reply URL, and records the outcome
 * on the stored reply records. run repeats process with a pause, for as long as the thread is not
 * stopped and a reply URL is set. process fetches a batch through SmsReplyDAO, recv posts it as a
 * query string, and processResponse reads the JSON "status" field to decide how the batch's ids
 * are updated. A result code of "0" means the push was accepted and "1" means it was not.
 */
package cn.com.talrolor.push.yuantong;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuanTongSmsReplyPushThread extends ReplyPushThread{
    private static Logger LOGGER = LoggerFactory.getLogger(YuanTongSmsReplyPushThread.class);
    /**
     * Pause in milliseconds between polling rounds, read from configuration with 2000 as the
     * default.
     */
    private static int LOOP_REPLY_TIME = SystemMessage.getInteger("loop_reply_time", 2000);
    private String user = "";
    private String pwd = "";
    /**
     * Shared by all instances and handed to the DAO, which builds the request parameters from it
     * together with user and pwd.
     */
    private static String salt = SystemMessage.getString("yuantong_salt", "123456");
    /**
     * Upper bound on the number of replies fetched in one round.
     */
    private int returnSize = 100;

    public YuanTongSmsReplyPushThread(SpInfo sp){
        this.sp = sp;
        this.pwd = sp.getPwd();
        this.user = sp.getId();
    }

    public void run() {
        // The URL check is repeated every round, so clearing the SP's reply URL through setSp ends
        // the loop. An exception from a round is printed and the loop keeps going.
        while(!this.stop && this.isPushReply()) {
            try {
                this.process();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(LOOP_REPLY_TIME);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void process(){
        String spId = sp.getId();
        LOGGER.info("findReply sp:" + spId);
        // The returned map carries "size", "ids" and the prepared query string "replys".
        Map<String,String> map = SmsReplyDAO.getYuanTongReplysToJsonSubPort(spId, returnSize, this.pwd, this.user, salt);
        if(map != null && map.get("size") != null){
            int size = Integer.valueOf(map.get("size"));
            LOGGER.info("findReply sp:" + spId + ",size:" + size);
            if(size > 0){
                String recv = recv(map,"utf-8");
                // processResponse has already marked the ids. For a non-"0" result the ids are
                // updated again with the result text, which loses its first two characters only
                // when it is longer than two, so "1" is written as is.
                if(!Objects.equals(recv,"0")){
                    String ids = map.get("ids");
                    recv = recv.length() > 2 ? recv.substring(2) : recv;
                    SmsReplyDAO.updateReplyRecordById(ids,recv);
                }
            }
        }
    }

    public String recv(Map<String,String> reports_map, String charset) {
        String result = "1";
        long begin = System.currentTimeMillis();
        if (reports_map == null || reports_map.size() <= 0) {
            return result;
        }
        String replys = reports_map.get("replys");
        String ids = reports_map.get("ids");
        String url = this.sp.getReplyUrl();
        String spId = this.sp.getId();
        try {
            if (replys != null) {
                // The replies travel in the URL query and the body map is empty.
                String resp = HttpClientUtil.post(url + "?" + replys, new HashMap<>());
                result = processResponse(resp, ids);
                long duration = System.currentTimeMillis() - begin;
                LOGGER.info("msg_reply_list:" + replys + ",sp:" + spId + ",url:" + url + ",resp:" + resp + " (" + duration + "ms)");
            }

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - begin;
            LOGGER.error("msg_reply_list:" + replys + ",sp:" + spId + ",url:" + this.sp.getReplyUrl() + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
        }
        return result;
    }

    public String processResponse(String resp,String ids) {
        String result = "1";

        try {
            if (resp != null && !"".equals(resp)){
                JSONObject json = JSON.parseObject(resp);
                // Matching ignores case, so "SUCCESS" and "success" both count. A missing status
                // leaves getString returning null, and the call then fails into the catch, which
                // marks the batch as failed.
                if(Objects.equals(json.getString("status").toLowerCase(), "success")){
                    SmsReplyDAO.updateReplyRecordById(ids);
                    result = "0";
                }else{
                    SmsReplyDAO.updateReplyRecordById(ids,"推送失败！");
                    LOGGER.error("YuanTongSmsReplyPushThread|调用圆通上行接口失败！失败原因：" + resp);
                }
            }else{
                SmsReplyDAO.updateReplyRecordById(ids,"推送失败！");
            }
        } catch (Exception e) {
            SmsReplyDAO.updateReplyRecordById(ids,"推送失败！");
            LOGGER.error(resp + "_" + e.getMessage(), e);
        }

        return result;
    }

    @Override
    public boolean isPushReply() {
        // A reply URL counts as set only when it is non-null and non-empty.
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
