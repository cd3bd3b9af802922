/*
 * Polls reply records for one SP and forwards each reply to the SP's reply URL as signed JSON. run
 * repeats process with a pause of loop_reply_time milliseconds for as long as the inherited stop
 * flag is false and isPushReply holds. process fetches up to returnSize records and hands them to
 * recv. For each reply, recv looks up the originally sent text, derives a two-letter pinyin name
 * and an amount from it, posts them with city, reply text, phone and token, and then updates the
 * record with success or with a failure message.
 */
package cn.com.talrolor.push.HNchaoxin;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.MdnProvinceUtil;
import cn.com.talrolor.push.util.ReplaceSignUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HNSmsReplyPushThread extends ReplyPushThread {
	private static Logger logger = LoggerFactory.getLogger(HNSmsReplyPushThread.class);
    private static String token = SystemMessage.getString("chaoxin_token", "YOUR_TOKEN");
    private static String secret = SystemMessage.getString("chaoxin_sercet", "YOUR_SECRET");
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Pause between polling rounds in milliseconds; defaults to 2000.
	 */
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);
	/**
	 * Upper bound on records fetched per round.
	 */
	private int returnSize = 400;

    public HNSmsReplyPushThread(SpInfo sp) {
        this.sp = sp;
    }

    @Override
    public void run() {
        logger.info("HeNanChaoXin start");
        while (!stop && isPushReply()){
            try {
                // An exception in one round is printed and polling carries on after the sleep.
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

    public void process(){
        String spId = sp.getId();
        logger.info("HeNanChaoXin Status sp:" + spId + "," + Thread.currentThread().getName());
        // Each entry is one comma-separated string; recv reads phone, record id, reply text, task
        // id and reply time from indexes 0 to 4.
        List<String> list = SmsReplyDAO.getReplysMdn(spId, returnSize);
        if (list != null && list.size()>0) {
            this.recv(list, "utf-8");
        }
    }

    /**
     * Always returns "0"; outcomes are recorded per record through SmsReplyDAO. Any exception ends
     * the loop, so the remaining records in the list are not processed in this call.
     */
    public String recv(List<String> list, String charset) {
    	String result = "0";
    	try {
    		if (list !=null && list.size()>0) {
    			for (String mdnId : list) {
    				String[] mdnIds = mdnId.split(",");
    				// An ordered JSONObject keeps insertion order, so the serialized text that
    				// gets signed has its keys in the order they are put below.
    				JSONObject map = new JSONObject(true);
    				String phone=mdnIds[0];
    				String replyContent = mdnIds[2];
    				// A reply containing T or t is marked with the one-argument update and is not
    				// pushed.
    				if(replyContent.contains("T") || replyContent.contains("t")){
						SmsReplyDAO.updateReplyRecordById(mdnIds[1]);
						continue;
					}
    				String taskid = mdnIds[3];
    				String replyTime = mdnIds[4];
    				String replyUrl = this.sp.getReplyUrl();
    				// The first comma-separated field of the lookup result is the sent text; line
    				// breaks are removed before the name and amount are extracted.
    				String res = SmsReplyDAO.getSendContent(phone, taskid);
    				String sendContent = "";
    				if (StringUtils.isNotBlank(res)) {
    					String[] ress = res.split(",");
    					sendContent = ress[0].replace("\r", "").replace("\n", "");
					}
    				String city = MdnProvinceUtil.getPhoneCity(phone) + "市";
    				String name = getNameByContent(sendContent);
    				String money = getMoneyByContent(sendContent);
    				// Sent content without an amount marks the record failed, as an empty response does.
    				if ("".equals(money)) {
    					SmsReplyDAO.updateReplyRecordById(mdnIds[1], "无金额");
    					continue;
    				}
    				// Drops the trailing "元" left by getMoneyByContent, e.g. "100元" becomes "100".
    				money = money.substring(0, money.length()-1);
    				map.put("cityName", city);
    				map.put("extend", replyContent);
    				// "12.5" is sent as the number 12.5 and "100" as the integer 100. A value too
    				// large for an int throws and ends the batch.
    				if (money.contains(".")) {
    					map.put("money", Double.parseDouble(money));
					} else {
						map.put("money", Integer.valueOf(money));
					}
    				map.put("name", name);
    				map.put("phone", phone);
    				map.put("token", token);
    				// The sign is the MD5 of the JSON text with token included plus the secret. It
    				// is put afterwards, so the signed text does not contain it.
    				String sign = MD5Util.getMD5(map.toJSONString() + secret);
    				map.put("sign", sign);
    				long begin = System.currentTimeMillis();
    				String resp = HttpClientUtil.post(replyUrl, map.toJSONString(), "utf-8");
    				long duration = System.currentTimeMillis() - begin;
    				// 日志中隐藏token
    				JSONObject logMap = (JSONObject) map.clone();
    				logMap.put("token", "***");
    				logger.info(replyUrl + ",json:" + logMap.toJSONString() + ",resp:" + resp + ",duration:" + duration + "ms");
    				if(resp!=null && !"".equals(resp)){
                        JSONObject json = JSONObject.parseObject(resp);
                        String code = json.getString("code");
                        String message = json.getString("message");
                        // Code "200" marks the record done; any other code stores the server's
                        // message on the record.
                        if("200".equals(code)){
                            SmsReplyDAO.updateReplyRecordById(mdnIds[1]);
                        }else{
                            SmsReplyDAO.updateReplyRecordById(mdnIds[1], message);
                        }
                    }else{
                        SmsReplyDAO.updateReplyRecordById(mdnIds[1], "请求失败");
                        continue;
                    }
				}
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    		logger.error("error:" + e.getMessage());
		}
    	return result;
    }

    public String getNameByContent(String content) {
    	String name = "";
    	if (StringUtils.isNotBlank(content)) {
    		// After 【 and 】 are removed, the first two characters each become the uppercased first
    		// letter of their pinyin, giving two letters. Text shorter than two characters throws,
    		// and recv's catch handles it.
    		name = ReplaceSignUtil.hasSign(content).replaceAll("【|】", "").substring(0, 2);
    		String pinyin1 = ReplaceSignUtil.getPinyin(name.substring(0, 1)).substring(0, 1).toUpperCase();
    		String pinyin2 = ReplaceSignUtil.getPinyin(name.substring(1, 2)).substring(0, 1).toUpperCase();
    		name = pinyin1 + pinyin2;
		}
    	return name;
    }

    /**
     * Returns the first match including "元", or "" when content is blank or nothing matches. The
     * amount is digits with an optional decimal part, e.g. "共100元" gives "100元" and "共5元" gives "5元".
     */
    public String getMoneyByContent(String content) {
    	String money = "";
    	if (StringUtils.isNotBlank(content)) {
    		Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?元");
			Matcher matcher = pattern.matcher(content);
			// Only the first match counts, e.g. "付50元共100元" gives "50元".
			if (matcher.find()) {
				money = matcher.group(0);
			}
		}
    	return money;
    }

}
