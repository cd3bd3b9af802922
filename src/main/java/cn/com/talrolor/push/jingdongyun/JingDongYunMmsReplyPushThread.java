/*
 * Polls for one sp on a fixed interval, pushing pending inbound messages and template review
 * results to the two URLs held in its reply URL. Each round looks up the sp's current credentials
 * in the api sp map, then runs processReply and then processTemplate; each catches its own errors,
 * so a failed reply push does not stop the template push. Template pushes are gated by a Redis
 * flag per mms id that setTemplateSymbol writes after every attempt, with a seven-day expiry after
 * success and ten minutes after failure.
 */
package cn.com.talrolor.push.jingdongyun;

import cn.com.talrolor.push.bo.JingDongYunReplyResult;
import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.dao.SpInfoDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JingDongYunMmsReplyPushThread extends ReplyPushThread {
    private final Logger logger = LoggerFactory.getLogger(JingDongYunMmsReplyPushThread.class);

    /**
     * Pause between rounds in milliseconds, read from the loop_reply_time setting with 60000 given
     * as default.
     */
    private final int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 60000);

    private static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    /**
     * 模板通过缓存时间，单位：秒（7天）
     */
    private static final int successCacheTime = 604800;

    /**
     * 模板失败缓存时间（10分钟）
     */
    private static final int failCacheTime = 10 * 60;

    /**
     * 每次查询上行记录的条数
     */
    private static final int returnSize = 10 * 40;

    /**
     * Stores the sp in the inherited field; its id keys the DAO queries and the api sp lookup each
     * round.
     */
    public JingDongYunMmsReplyPushThread(SpInfo sp) {
        this.sp = sp;
    }

    @Override
    public boolean isPushReply() {
        return super.isPushReply();
    }

    @Override
    public void run() {
        // stop and isPushReply are checked only between rounds, so a stop takes effect after the
        // round in progress.
        while (!stop && isPushReply()) {
            try {
                // Limit 2 splits at the first comma only: the part before it is the reply URL and
                // everything after, commas included, is the template URL; a value with no comma
                // makes urlArray[1] throw, which the catch below logs.
                String[] urlArray = sp.getReplyUrl().split(",", 2);
                String replyPushUrl = urlArray[0];
                String templatePushUrl = urlArray[1];

                Map<String, SpInfo> apiSP = SpInfoDAO.getApiSP();
                if (apiSP == null) {
                    logger.error("get api sp map is null, continue");
                    continue;
                }
                // Credentials come from the map fetched this round, not from the sp held since
                // construction.
                SpInfo spInfo = apiSP.get(sp.getId());
                if (spInfo == null) {
                    logger.error("get spInfo is null, continue");
                    continue;
                }

                //处理上行
                processReply(replyPushUrl, spInfo);
                //处理模板推送
                processTemplate(templatePushUrl, spInfo);
            } catch (Exception e) {
                logger.error("process error:" + e.getMessage());
            }

            try {
                Thread.sleep(loop_reply_time);
            } catch (Exception e) {
                logger.error(loop_reply_time + ",process error:" + e.getMessage());
            }
        }
    }

    /**
     * Fetches up to 400 pending reply records for this sp, posts them all in one request under
     * mos, and marks every fetched id by the response code: "0" gives 推送成功, any other code 推送失败.
     */
    public void processReply(String pushUrl, SpInfo spInfo) {
        try {
            if (StringUtils.isBlank(pushUrl)) {
                logger.error("reply pushUrl is null,continue");
                return;
            }

            String spId = sp.getId();
            logger.info("jing dong yun find reply sp:" + spId);
            JingDongYunReplyResult jingDongYunReplyResult = SmsReplyDAO.getJingDongYunReplyRecord(spId, returnSize);
            if (jingDongYunReplyResult == null) {
                return;
            }

            int total = jingDongYunReplyResult.getTotal();
            if (total == 0) {
                return;
            }
            logger.info("start push reply, total:" + total + ",spId:" + spId);

            String account = spInfo.getId();
            String pwd = spInfo.getPwd();
            // A 14-digit local time string; the same value is hashed into the token and sent as
            // timestamp.
            String timestamp = DateTimeFormatter.ofPattern(TIMESTAMP_FORMAT).format(LocalDateTime.now());

            JSONObject requestObj = new CreateTokenHelper(account, pwd, timestamp).getRequestObjWithToken();

            requestObj.put("mos", jingDongYunReplyResult.getRecords());

            String resp = HttpClientUtil.post(pushUrl, requestObj.toJSONString(), "UTF-8");
            logger.info("push reply response result:" + resp);

            // A blank response returns before any record is marked.
            if (StringUtils.isBlank(resp)) {
                logger.error("reply status push resp is null,continue");
                return;
            }

            JSONObject respObj = JSONObject.parseObject(resp);
            // Ids are joined with commas, for example ids 7 and 9 give "7,9", and the whole string
            // goes to one update call.
            String ids = StringUtils.join(jingDongYunReplyResult.getIds(), ",");
            if ("0".equals(respObj.getString("code"))) {
                SmsReplyDAO.updateReplyRecordById(ids, "推送成功");
            } else {
                SmsReplyDAO.updateReplyRecordById(ids, "推送失败");
            }
        } catch (Exception e) {
            logger.error("reply status push exception:" + e.getMessage(), e);
        }
    }

    /**
     * 处理彩信模板推送
     *
     * @param pushUrl 模板状态接口
     * @param spInfo
     */
    public void processTemplate(String pushUrl, SpInfo spInfo) {
        try {
            if (StringUtils.isBlank(pushUrl)) {
                logger.error("template pushUrl is null,continue");
                return;
            }

            String spId = sp.getId();
            logger.info("jing dong yun find Template Status sp:" + spId);
            List<Map<String, String>> list = SmsReplyDAO.getTemplateLocalStatus(spId);
            if (!list.isEmpty()) {
                logger.info(" findTemplate sp:" + spId + ",size:" + list.size());
                for (Map<String, String> json : list) {
                    String mms_id = json.get("mms_id");

                    // 1:表示已推送
                    String flag = JedisUtil.get("mms_notify_flag_" + mms_id);
                    if (!"1".equals(flag)) {
                        pushTemplate(json, pushUrl, spInfo);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("template status push exception:" + e.getMessage(), e);
        }
    }

    /**
     * 彩信审核状态回推，请求示例：
     * {
     * "account": "demo_account",
     * "token": "...",
     * "timestamp": "yyyyMMddHHmmss",
     * "templateCode": 99,
     * "status": 0,
     * }
     *
     * @param templateData
     * @param pushUrl
     * @param spInfo
     */
    public void pushTemplate(Map<String, String> templateData, String pushUrl, SpInfo spInfo) {
        String mmsId = templateData.get("mms_id");
        logger.info("start push template status, template id:" + mmsId);

        try {
            String account = spInfo.getId();
            String pwd = spInfo.getPwd();
            String timestamp = DateTimeFormatter.ofPattern(TIMESTAMP_FORMAT).format(LocalDateTime.now());

            JSONObject requestObj = new CreateTokenHelper(account, pwd, timestamp).getRequestObjWithToken();
            requestObj.put("templateCode", mmsId);

            String status = templateData.get("status");

            //status 0通过 1拒绝
            requestObj.put("status", "T".equals(status) ? "0" : "1");
            logger.info("push template params:" + requestObj);

            String resp = HttpClientUtil.post(pushUrl, requestObj, "UTF-8");
            logger.info("push template resp:" + resp);

            JSONObject respObj = JSONObject.parseObject(resp);
            if (respObj != null && "0".equals(respObj.getString("code"))) {
                // 推送成功
                logger.info("push template success,mms_id:" + mmsId);
                setTemplateSymbol(mmsId, true);
            } else {
                // 推送失败
                logger.info("push template fail,mms_id:" + mmsId);
                setTemplateSymbol(mmsId, false);
            }
        } catch (Exception e) {
            logger.error("template status push exception:" + e.getMessage(), e);
            setTemplateSymbol(mmsId, false);
        }
    }

    /**
     * The flag value is "1" in both cases; only the TTL differs, 604800 seconds (7 × 86400) on
     * success and 600 on failure, so a failed template is pushed again about ten minutes later if
     * its row is still returned.
     */
    private void setTemplateSymbol(String tid, boolean isSuccess) {
        String redisKey = "mms_notify_flag_" + tid;
        JedisUtil.set(redisKey, "1");
        JedisUtil.expire(redisKey, isSuccess ? successCacheTime : failCacheTime);
    }

}
