/*
 * Polls stored upstream replies for one SP and posts each to the SP's reply URL as JSON, then
 * updates the stored row according to the answer. run calls process, and process fetches a batch
 * and hands it to recv. recv posts one row at a time and passes the response and row id to
 * processResponse, which records success through toDB or marks the row failed. The loop ends once
 * stop is set or isPushReply turns false, and it sleeps loop_reply_time between rounds.
 */
package cn.com.talrolor.push.liantong;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName: LiantongMmsReplyPushThread  
 * @Description: 联通上行短信推送
 *
 */
public class LiantongMmsReplyPushThread extends ReplyPushThread {
	private final Logger logger = LoggerFactory.getLogger(LiantongMmsReplyPushThread.class);
	/**
	 * Pause between rounds in milliseconds, read from configuration with a default of 60000.
	 */
	private  final int loop_reply_time=SystemMessage.getInteger("loop_reply_time",60000);
	SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Caps the rows fetched per round, so at most 40 replies are posted before each pause.
	 */
	private static final int returnSize = 40;
	
	public LiantongMmsReplyPushThread(SpInfo sp) {
		super();
		this.sp = sp;
	}
	
	public void run() {
		// An exception from process is only logged and the sleep still happens, so one failed
		// round does not end the thread.
		while (!stop && isPushReply()) {
			try {
				process();
			} catch (Exception e) {
				logger.error("spId:"+sp.getId()+",联通 reply process error:"+e.getMessage());
			}
			try {
				Thread.sleep(loop_reply_time);
			} catch (Exception e) {
				logger.error(loop_reply_time +",spId:"+sp.getId()+",联通 reply process error:"+e.getMessage());
			}
		}
	}
	
	public void process() {
		String spId = sp.getId();
		List<Map<String, String>> data = SmsReplyDAO.getLingyangReplysV2(spId, returnSize);
		logger.info("spId:"+sp.getId()+",联通 reply推送 待推送数据:"+data.size()+"条");
		if (data.size() > 0) {
			recv(data,"utf-8");
		}
	}

	public void recv(List<Map<String, String>> reports_data,String charset) {
		if (reports_data != null && reports_data.size()>0) {
			String url = sp.getReplyUrl();
			if(StringUtil.isNullOrEmpty(url)){
				logger.error("spId:"+sp.getId()+",联通 reply推送 账号信息为空！");
				return ;
			}
			
			// Rows are posted in list order, one request each. A post that throws is logged, and
			// processResponse is not reached, so that row's record is left as it was.
			for(Map<String,String> map : reports_data){
				JSONObject jsonObject = new JSONObject();
				String phoneNumber = map.get("mobile");
				String content = map.get("content");
				String senderId = map.get("callmdn");
				String reply_time = map.get("reply_time");
				String taskId=map.get("taskId");
				
				jsonObject.put("transId", taskId);
				jsonObject.put("phone", phoneNumber);
				jsonObject.put("msg", content);
				jsonObject.put("pushTime", reply_time);
				jsonObject.put("number", senderId);
				try{
					long begin = System.currentTimeMillis();
					String resp=HttpClientUtil.post(url, jsonObject,charset);
					processResponse(resp,map.get("id"));
					long end = System.currentTimeMillis();
					logger.info("联通 spId:"+sp.getId()+",replyUrl:"+url+",param:"+jsonObject+",resp:"+resp+",t:"+(end-begin)+"(ms)");
				}catch (Exception e) {
					logger.error("spId:"+sp.getId()+",联通 上行推送 异常！"+e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Only a parsed body with code "0000" counts as success. An empty body, any other code or
	 * unparsable JSON all mark the row "推送失败！".
	 */
	public void processResponse(String res, String id ) {
		try {
			if (!StringUtil.isNullOrEmpty(res)) {
				JSONObject jsonObject = JSONObject.parseObject(res);
				String code = jsonObject.getString("code");
				if ("0000".equals(code)) {
					toDB(id,1);
				} else {
					SmsReplyDAO.updateReplyRecordById(id, "推送失败！");
				}
			} else {
				SmsReplyDAO.updateReplyRecordById(id, "推送失败！");
			}
		} catch (Exception e) {
			SmsReplyDAO.updateReplyRecordById(id, "推送失败！");
			logger.error("spId:"+sp.getId()+",联通 reply push error:"+e.getMessage(), e);
		}
	}

	private void toDB(String ids, int type) {
		if(StringUtil.isNullOrEmpty(ids))
			return;
		// A trailing comma is dropped before the id goes to the DAO, so "12," becomes "12".
		if(ids.endsWith(",")){
			ids = ids.substring(0, ids.length()-1);
		}
		if (type == 0) {
			SmsReplyDAO.updateReplyRecordById(ids, "推送失败！");
		} else {
			SmsReplyDAO.updateReplyRecordById(ids);
		}
	}

}
