/*
 * Polls template-status rows for one SP and posts each row to the SP's reply URL, skipping rows
 * that Redis marks as already pushed. run calls process and then sleeps, for as long as the thread
 * is not stopped and a reply URL is set. process reads the rows through SmsReplyDAO and checks the
 * Redis key "mms_notify_flag_" plus mms_id for each one. recv posts a row and sets that key for
 * three days whenever a post returns a non-null response. A failed post is retried after 5 s and
 * again after 180 s on the polling thread, so those waits hold up the loop.
 */
package cn.com.talrolor.push.caixiu;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaixiuSmsReplyPushThread extends ReplyPushThread {
private static Logger logger = LoggerFactory.getLogger(CaixiuSmsReplyPushThread.class);
/**
 * Defaults to 60000 ms and is read once when the class loads.
 */
private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time",60000);

public CaixiuSmsReplyPushThread(SpInfo sp) {
	this.sp = sp;
}
@Override
public void run() {
	// isPushReply is checked again before each round, so clearing the reply URL ends the loop
	// after the current sleep.
	while(!stop&&isPushReply()){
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
@SuppressWarnings("unchecked")
public void process(){
	String spId = sp.getId();
	logger.info("findTemplate Status sp:"+spId);
	
	List<Map<String, String>>list = SmsReplyDAO.getTemplateLocalStatus(spId);	
	if(list!=null&& list.size()>0){
	    logger.info("findTemplate sp:"+spId+",size:"+list.size());
	    for (int i = 0; i < list.size(); i++) {
			Map<String,String> json = list.get(i);
			String mms_id = json.get("mms_id");
			String flag = JedisUtil.get("mms_notify_flag_"+mms_id);
			// A flag of "1" means the row was pushed within the last three days. A missing or
			// different value sends the row again.
			if(!"1".equals(flag)){
				this.recv(json,"utf-8");
			}
		}
	}
}


/**
 * http post方式推送模板状态，推送成功后在redis中标记三天
 * 
 * @param json
 * @param charset
 * @return 固定返回"1"
 */
@SuppressWarnings("unchecked")
public String recv(Map<String,String>json,String charset) {
	String result="1";  
	long begin = System.currentTimeMillis();
	// An empty or null row returns "1" without posting.
	if(json==null||json.size()<=0){
		return result;
	}
	String mms_id = json.get("mms_id");
	String url = sp.getReplyUrl();
	try {
		String resp = HttpClientUtil.post(url, json, charset);	
		if(resp!=null){
			// The flag is set only for a non-null response, so a row whose post returns null is
			// sent again next round.
			JedisUtil.set("mms_notify_flag_"+mms_id, "1");
			// 3*24*60*60 = 259200 seconds, which is three days.
			JedisUtil.expire("mms_notify_flag_"+mms_id, 3*24*60*60);
		}
		long duration = System.currentTimeMillis() - begin;
		logger.info(Thread.currentThread().getName() + ":json:" + json + "url:"+url+",resp:" + resp + " (" + duration + "ms)");
	} catch (Exception e) {
		// 失败后分别在5秒、180秒后重试
		try {
			Thread.sleep(5000);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			// A second attempt that returns null does not lead to the third attempt. Only an
			// exception does.
			String resp = HttpClientUtil.post(url, json, charset);	
			if(resp!=null){
				JedisUtil.set("mms_notify_flag_"+mms_id, "1");
				JedisUtil.expire("mms_notify_flag_"+mms_id, 3*24*60*60);
			}
		}catch(Exception e1){
			e1.printStackTrace();
			try {
				Thread.sleep(180000);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			try {
				String resp = HttpClientUtil.post(url, json, charset);	
				if(resp!=null){
					JedisUtil.set("mms_notify_flag_"+mms_id, "1");
					JedisUtil.expire("mms_notify_flag_"+mms_id, 3*24*60*60);
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// This error log runs on the failure path and carries the first exception even when a
		// retry went through.
		long duration = System.currentTimeMillis() - begin;
		logger.error(Thread.currentThread().getName() + ":json:" + json + "url:"+url+",resp:" +e.getMessage()+ " (" + duration + "ms)",e);
	}
	return result;
}
/**
 * Ignores both arguments and returns "1". recv does not call it.
 */
public String processResponse(String resp, String ids) {
	String result = "1";
  	return result;
}
@Override
public boolean isPushReply() {
	// A null or empty reply URL turns pushing off for this SP.
	return sp.getReplyUrl() != null && !"".equals(sp.getReplyUrl());
}




}
