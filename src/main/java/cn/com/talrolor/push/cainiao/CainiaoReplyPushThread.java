/*
 * Every loop_reply_time ms, loads up to 40 pending reply records for one SP account and posts each
 * one separately as a signed JSON body to a partner endpoint. The account's reply URL field holds
 * JSON config with spId, loginName, apiPwd and replyUrl, optionally prefixed by "http". recv
 * builds a sorted field map per record, getSign signs it with apiPwd, and processResponse marks
 * the record delivered on response code "0" or stores a failure note otherwise. run stops when
 * stop is set or the reply URL is empty.
 */
package cn.com.talrolor.push.cainiao;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CainiaoReplyPushThread extends ReplyPushThread {
	// 日志打印对象
	private final Logger logger = LoggerFactory.getLogger(CainiaoReplyPushThread.class);
	// 休息时长 毫秒
	private final int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 60000);
	
	SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// 每次读取返回记录最大数量
	private static final int returnSize = 40;

	public CainiaoReplyPushThread(SpInfo sp) {
		this.sp = sp;
	}

	/**
	 * 启动线程，定时执行推送 判断条件：直到线程被人工停止或 未配置推送地址时，则停止此线程
	 */
	@Override
	public void run() {
		// Exceptions from process are logged and the loop continues after the sleep.
		while (!stop && isPushReply()) {
			try {
				process();
			} catch (Exception e) {
				logger.error("菜鸟 reply process error:" + e.getMessage());
			}
			try {
				Thread.sleep(loop_reply_time);
			} catch (Exception e) {
				logger.error(loop_reply_time + ",菜鸟 reply process error:" + e.getMessage());
			}
		}
	}

	@SuppressWarnings("static-access")
	public void process() {
	
		String spId = sp.getId();
		// At most 40 records per cycle, each posted in its own request.
		List<Map<String, String>> data = SmsReplyDAO.getCainiaoReplys(spId, returnSize);
		logger.info("菜鸟 reply推送 待推送数据:" + data.size() + "条");
		if (data.size() > 0) {
			
			recv(data, "utf-8");

		}
	}
	public void recv(List<Map<String, String>> reports_data, String charset) {
		if (reports_data != null && reports_data.size() > 0) {
			
			String url = sp.getReplyUrl();
			if(StringUtil.isNullOrEmpty(url)) {
				logger.info("菜鸟 reply推送 账号信息为空！");
				return;
			}
			// Removes a leading "http" so a stored value like http{...} parses as the JSON config;
			// a parse failure logs and abandons the whole batch, leaving every record untouched.
			if(url.startsWith("http")){
				url = url.substring(4);
			}
			JSONObject keyInfo;
			try {
				keyInfo = JSONObject.parseObject(url);
			} catch (Exception e) {
				logger.error("菜鸟 reply推送 推送配置信息格式错误！url");
				return;
			}
			String spId = keyInfo.getString("spId");
			String loginName = keyInfo.getString("loginName");
			String apiPwd = keyInfo.getString("apiPwd");
			String replyUrl = keyInfo.getString("replyUrl");
			
			// supplier joins the configured spId and loginName with "@@", e.g. s1 and u1 give
			// "s1@@u1".
			String supplier = spId + "@@" + loginName;
			
			for (int i = 0; i < reports_data.size(); i++) {
				Map<String, String> map = reports_data.get(i);
				
				long t = System.currentTimeMillis();
				// requestId and sequenceId are fresh random UUIDs with dashes removed (32 hex
				// characters), and timestamp is the current epoch milliseconds.
				String requestId = UUID.randomUUID().toString().replace("-", "");
				String phoneNumber = map.get("mobile");
				String sendTime = map.get("reply_time");
				String content = map.get("content");
				String senderId = map.get("callmdn");
				String upCode = map.get("subport");
				String sequenceId = UUID.randomUUID().toString().replace("-", "");
				
			    // TreeMap keeps keys in ascending order, which fixes the order in which getSign
			    // concatenates them; a null field value is skipped both by getSign and by the JSON
			    // body.
			    TreeMap<String,String> treeMap=new TreeMap<String, String>();
			    treeMap.put("supplier", supplier);
			    treeMap.put("timestamp", t+"");
				treeMap.put("method", "MD5");
				treeMap.put("requestId", requestId);
			    treeMap.put("phoneNumber", phoneNumber);
			    treeMap.put("sendTime", sendTime);
			    treeMap.put("content", content);
			    treeMap.put("senderId", senderId);
			    treeMap.put("upCode", upCode);
			    treeMap.put("sequenceId", sequenceId);
			    
			    String signature = getSign(treeMap, apiPwd);
				// Added after signing, so the signature is not part of the signed text.
				treeMap.put("signature", signature);

				String resp = null;
				try {
					long begin = System.currentTimeMillis();
					// The whole sorted map is sent as the JSON body; if the post throws,
					// processResponse is skipped and the record gets no status update in this
					// cycle.
					resp = HttpClientUtil.post(replyUrl, JSONObject.toJSONString(treeMap), charset);
					
					// 处理推送返回结果
					processResponse(resp,map.get("id"));
					long end = System.currentTimeMillis();
					logger.info("菜鸟 spId:" + sp.getId() + ",replyUrl:" + replyUrl + ",param:" + treeMap + ",resp:" + resp + 
							",t:" + (end - begin) + "(ms)");
				} catch (Exception e) {
					logger.error("菜鸟 上行推送 异常！"+ e.getMessage(), e);
				}
			}

		}
	}

	/**
	 * 处理推送返回结果
	 * 
	 * @param res：返回结果集
	 * @param id           :推送对应的id
	 */
	public void processResponse(String res, String id) {
		// A non-null response must be JSON: code "0" marks success through toDB, while another
		// code, a null response or a parse error all store "推送失败！" on the record.
		try {
			if (res != null) {
				JSONObject respJson = JSONObject.parseObject(res);
				String code = respJson.getString("code");
				if ("0".equals(code)) {
					toDB(id, 1);
				} else {
					SmsReplyDAO.updateReplyRecordById(id,"推送失败！");
				}
			} else {
				SmsReplyDAO.updateReplyRecordById(id,"推送失败！");
			}
		} catch (Exception e) {
			SmsReplyDAO.updateReplyRecordById(id,"推送失败！");
			logger.error("菜鸟 reply push error:" + e.getMessage(), e);
		}
	}
	/**
	 * Builds k1=v1&k2=v2 from the sorted entries with each key and value URL-encoded, encodes that
	 * whole string again, prefixes sendKey, and returns Base64 of its MD5. For example, a=1 and
	 * b=x y give "a=1&b=x+y", then "a%3D1%26b%3Dx%2By". The digest is recomputed at every key, so
	 * the last one covers all of them. Entries with an empty key or a null value are left out,
	 * as the JSON body leaves out a null value.
	 */
	private String getSign(TreeMap<String, String> treeMap,String sendKey) {
		String result = "";
	
		try {
			StringBuilder sb = new StringBuilder();
			Iterator<String> it=treeMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if(!StringUtils.isEmpty(key) && treeMap.get(key) != null){
					sb.append("&").append(specialUrlEncode(key)).append("=").append(specialUrlEncode(treeMap.get(key)));
		            String body = sendKey+specialUrlEncode(sb.substring(1));
		            byte[] md5 = DigestUtils.md5(body);
		            result = Base64.getEncoder().encodeToString(md5);
				}
			}
			
		} catch (Exception e) {
			// On an exception, result keeps the last digest computed before it, or "" if none was.
			logger.error("菜鸟 reply 生成签名异常！"+ e.getMessage(), e);
		}
		return result;
	}
	private String specialUrlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");

    }
	/**
	 * 处理推送返回结果
	 * 
	 * @param ids  需要写入数据库的id
	 * @param type 1 推送成功 0失败
	 */
	private void toDB(String ids, int type) {
		// Empty ids do nothing; a trailing comma is trimmed, so "12," updates "12".
		if (StringUtil.isNullOrEmpty(ids)) {
			return;
		}
		if (ids.endsWith(",")) {
			ids = ids.substring(0, ids.length() - 1);
		}
		// type 0 stores the failure text; any other type uses the one-argument update for success.
		if (type == 0) {
			// 推送失败
			SmsReplyDAO.updateReplyRecordById(ids,"推送失败！");
		} else {
			// 推送成功
			SmsReplyDAO.updateReplyRecordById(ids);
		}
	}
	
	/**
	 * Converts yyyyMMddHHmmss text to yyyy-MM-dd HH:mm:ss and logs both; text that fails to parse
	 * logs an error and yields an empty string.
	 */
	private String formartTime(String time) {
		Date date = null;
		String formattedDate = "";
		try {
			date = inputFormat.parse(time);
			formattedDate = outputFormat.format(date);
			logger.info("time:"+time+",new:"+formattedDate);
		} catch (ParseException e) {
			logger.error("时间格式转换异常！"+ e.getMessage(), e);
		}
		
		return formattedDate;
		
	}
	
}
