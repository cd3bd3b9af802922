/*
 * Polls replies for one sp and, for each reply's mobile, posts an encrypted JSON record to the
 * sp's reply URL, writing each reply's outcome back through SmsReplyDAO. process fetches up to 400
 * "phone,id" strings and recv splits each one. phoneCheck returns the success code
 * unconditionally, so every entry reaches pushReport. pushReport adds the city from the phone to
 * fixed fields, encrypts the JSON with a key from configuration and posts {"data": ciphertext}. A
 * reply is marked sent when error_no is 0, given the returned error_info otherwise, or given a
 * failure text when there is no response or an exception occurs.
 */
package cn.com.talrolor.push.huizhong;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.MdnProvinceUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HuiZhongSmsReplyPushThread extends ReplyPushThread {

    private final Logger logger = LoggerFactory.getLogger(HuiZhongSmsReplyPushThread.class);
    private final String huiTongKey = SystemMessage.getString("hui_tong_key", "");
    private final String huiTongChannelSource = SystemMessage.getString("hui_tong_channel_source", "");
    private final static FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    private final static int LOOP_REPLY_TIME = SystemMessage.getInteger("loop_reply_time", 2000);
    private int returnSize = 400;
    private final static String PHONE_CHECK_SUCCESS = "0000";
    /**
     * Field initializers run in declaration order, so huiTongKey is already set when the
     * encryption helper is built.
     */
    private final HuiZhongEncryptionUtil huiTongEncryptionUtil = new HuiZhongEncryptionUtil(huiTongKey);

    @Override
    public boolean isPushReply() {
        // sp is not declared in this class, so this reads the field inherited from
        // ReplyPushThread.
        return sp.getReplyUrl()!=null&&!"".equals(sp.getReplyUrl());
    }


    public HuiZhongSmsReplyPushThread(SpInfo spInfo){
        this.sp = spInfo;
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
                Thread.sleep(LOOP_REPLY_TIME);
            } catch (Exception e) {
                logger.error("HuiTongSmsReplyPushThread sleep error", e);
            }
        }
    }

    public void process() {
        String spId = sp.getId();
        List<String> list = SmsReplyDAO.getReplysMdn(spId, returnSize);
        logger.info("findReply sp:" + spId + ",size:" + list.size());
        if(list.size()>0){
            recv(list, "utf-8");
        }
    }

	/**
	 * 上行推送
	 * @param list 号码id数组
	 */
    public String recv(List<String> list, String charset){
        String result = "1";
        for(String mdnId: list) {
            // An entry without a comma throws out of recv, skipping the rest of the batch; run
            // catches it, and those replies stay pending for the next poll.
            String[] mdnIds = mdnId.split(",");
            String phone = mdnIds[0];
            String id = mdnIds[1];
            // 用户接码检测
			String resp = phoneCheck(phone);
			// 检测通过，进行上报
			if(PHONE_CHECK_SUCCESS.equals(resp)){
				pushReport(phone, id, charset);
				result = "0";
			}else{
				logger.error("HuiTongSmsReplyPushThread phoneCheck fail, phone:" + phone + ", resp:" + resp);
				SmsReplyDAO.updateReplyRecordById(id, "撞库不通过");
			}
        }

      // result is never reset to "1", so it is "0" if any entry passed the check.
      return result;
    }

	/**
	 * 上报
	 * @param phone 手机号
	 * @param id 上行ID
	 */
	public void pushReport(String phone, String id, String charset) {
		boolean isPush = false;
		try {
			String city = MdnProvinceUtil.getPhoneCity(phone);
			// 收集数据
			Map<String, Object> params = new HashMap<>();
			// Name, age, sex and apply_limit are fixed values; only mobile, city and
			// channel_source vary between replies.
			params.put("cust_name", "0");
			params.put("mobile", phone);
			params.put("age", 0);
			params.put("sex", "0");
			params.put("city", city);
			params.put("apply_limit", 30000);
			params.put("channel_source", huiTongChannelSource);
			// 转json
			String json = JSONObject.toJSONString(params);
			// 惠通加密
			String encryptedParams = huiTongEncryptionUtil.encrypt(json);
			// 放入请求结构中
			JSONObject requestBody = new JSONObject();
			requestBody.put("data", encryptedParams);
			String body = requestBody.toJSONString();
			// 发送请求
			String result = HttpClientUtil.postJson(sp.getReplyUrl(), body, charset);
			// 推送成功，更新结果
			if(StringUtils.isNotEmpty(result)){
				JSONObject resultObj = JSONObject.parseObject(result);
				// The response must look like {"data":{"error_no":0,...}}; if data is missing, the
				// resulting exception leaves isPush false and the reply gets the failure text.
				JSONObject data = resultObj.getJSONObject("data");
				Integer errorNo = data.getInteger("error_no");
				if(errorNo != null && errorNo == 0){
					SmsReplyDAO.updateReplyRecordById(id);
				}else {
					logger.error("HuiTongSmsReplyPushThread pushReport error, phone:" + phone + ", result:" + result);
					SmsReplyDAO.updateReplyRecordById(id, data.getString("error_info"));
				}
				// Set for any non-empty, parseable response, whether or not error_no is 0, so the
				// failure text below is written only when there is no response or an exception
				// occurs.
				isPush = true;
			}
		}catch (Exception e){
			logger.error("HuiTongSmsReplyPushThread pushReport error, phone:" + phone, e);
		}
		if(!isPush){
			SmsReplyDAO.updateReplyRecordById(id, "推送失败");
		}
	}

	private String phoneCheck(String phone) {
		// 不检测
		return PHONE_CHECK_SUCCESS;
	}
}
