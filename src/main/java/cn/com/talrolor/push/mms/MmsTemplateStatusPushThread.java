/*
 * Polls MMS template status rows for one SP and posts each row as JSON to the SP's reply URL. A
 * Redis key mms_notify_flag_<mms_id> suppresses repeats: a row whose flag is "1" is skipped. After
 * each push the flag is set with a TTL chosen by the outcome, so the row becomes eligible again
 * once the key expires. A post that throws is retried after 5 seconds and again after 180 seconds,
 * blocking this polling thread meanwhile.
 */
package cn.com.talrolor.push.mms;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>彩信模板状态回调推送线程</p>
 * 
 */
public class MmsTemplateStatusPushThread extends ReplyPushThread {

	private static Logger logger = LoggerFactory
			.getLogger(MmsTemplateStatusPushThread.class);
	/**
	 * Reads the same "loop_reply_time" key as the other reply threads, differing only in the
	 * default of 60000 ms.
	 */
	private static int loop_reply_time = SystemMessage.getInteger(
			"loop_reply_time", 60000);

	public MmsTemplateStatusPushThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		while (!stop && isPushReply()) {
			try {
				process();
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
	
	public void process() {
		String spId = sp.getId();
		logger.info("findTemplate Status sp:" + spId);
		List<Map<String,String>> list = SmsReplyDAO.getTemplateLocalStatus(spId);
		if(list!=null && list.size()>0){
			logger.info("findTemplate sp:" + spId+",size:"+list.size());
			for(int i=0;i<list.size();i++){
				Map<String,String> json = list.get(i);
				String mms_id = json.get("mms_id");
				// Nothing in this class updates the database rows, so the Redis flag and its TTL
				// alone decide how often a row is re-pushed.
				String flag = JedisUtil.get("mms_notify_flag_" + mms_id);
				if(!"1".equals(flag)){
					recv(json,"utf-8");
				}
			}
		}
	}

	public String recv(Map<String,String> map,String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		JSONObject json = new JSONObject();
		// Every column of the row becomes a field of the posted JSON body.
		json.putAll(map);
		if (json != null && json.size() > 0) {
			String mms_id = json.getString("mms_id");
			String url = sp.getReplyUrl();
			try {
				String resp = HttpClientUtil.post(url, json, charset);
				if (resp != null && !"".equals(resp)) {
					// The success test strips "unsucc" before looking for "succ", or accepts an
					// exact "0".
					if (resp.toLowerCase().replace("unsucc", "").contains("succ")
							|| resp.toLowerCase().replace("unsucc", "").contains("success")
							|| resp.toLowerCase().equals("0")) {
						// 返回成功，记录标志
						JedisUtil.set("mms_notify_flag_" + mms_id, "1");
						// The TTLs are 604800 s (7 days) after success, 900 s (15 minutes) after a
						// non-success or empty reply, and 3600 s (1 hour) when all three attempts
						// throw.
						JedisUtil.expire("mms_notify_flag_" + mms_id,
								60 * 60 * 24 * 7);
					} else {
						// 处理失败的，延迟15分钟再处理。
						JedisUtil.set("mms_notify_flag_" + mms_id, "1");
						JedisUtil
								.expire("mms_notify_flag_" + mms_id, 60 * 15);
					}
				} else {
					// 处理失败的，延迟15分钟再处理。
					JedisUtil.set("mms_notify_flag_" + mms_id, "1");
					JedisUtil.expire("mms_notify_flag_" + mms_id, 60 * 15);
				}
				
				long duration = System.currentTimeMillis() - begin;
				logger.info(this.sp + "json:"
						+ json + "url:" + url + ",resp:" + resp + " ("
						+ duration + "ms)");
				
			} catch (Exception e) {
				// 第一次执行失败，过了5秒钟再执行一次。
				try {
					// The first retry comes 5 s after a thrown post. A second throw waits 180 s
					// more, so one row can stall the round for over three minutes.
					Thread.sleep(5000);
				} catch (Exception e2) {
					logger.error("180,process error:" + e.getMessage());
				}
				try {
					String resp = HttpClientUtil.post(url, json, charset);
					
					if (resp != null && !"".equals(resp)) {
						if (resp.toLowerCase().replace("unsucc", "").contains("succ")
								|| resp.toLowerCase().replace("unsucc", "").contains("success")
								|| resp.toLowerCase().equals("0")) {
							// 返回成功，记录标志
							JedisUtil.set("mms_notify_flag_" + mms_id, "1");
							JedisUtil.expire("mms_notify_flag_" + mms_id,
									60 * 60 * 24 * 7);
						} else {
							// 处理失败的，延迟15分钟再处理。
							JedisUtil.set("mms_notify_flag_" + mms_id, "1");
							JedisUtil.expire("mms_notify_flag_" + mms_id,
									60 * 15);
						}
					} else {
						// 处理失败的，延迟15分钟再处理。
						JedisUtil.set("mms_notify_flag_" + mms_id, "1");
						JedisUtil.expire("mms_notify_flag_" + mms_id, 60 * 15);
					}
					long duration = System.currentTimeMillis() - begin;
					logger.info(this.sp
							+ ":第二次推送，对方系统异常延迟15分钟，json:" + json +
									 "url:"+ url+",resp:" + resp + " ("
							+ duration + "ms)");
				} catch (Exception e1) {
					// 第二次执行失败，过了180秒钟再执行一次。
					try {
						Thread.sleep(180000);
					} catch (Exception e2) {
						logger.error("180,process error:" + e.getMessage());
					}
					try {
						String resp = HttpClientUtil.post(url, json, charset);
						if (resp != null && !"".equals(resp)) {
							if (resp.toLowerCase().replace("unsucc", "").contains("succ")
									|| resp.toLowerCase().replace("unsucc", "").contains("success")
									|| resp.toLowerCase().equals("0")) {
								// 返回成功，记录标志
								JedisUtil.set("mms_notify_flag_" + mms_id, "1");
								JedisUtil.expire("mms_notify_flag_" + mms_id,
										60 * 60 * 24 * 7);
							} else {
								// 处理失败的，延迟15分钟再处理。
								JedisUtil.set("mms_notify_flag_" + mms_id, "1");
								JedisUtil.expire("mms_notify_flag_" + mms_id,
										60 * 15);
							}
						} else {
							// 处理失败的，延迟15分钟再处理。
							JedisUtil.set("mms_notify_flag_" + mms_id, "1");
							JedisUtil
									.expire("mms_notify_flag_" + mms_id, 60 * 15);
						}
						long duration = System.currentTimeMillis() - begin;
						logger.info(this.sp
								+ ":第三次推送，对方系统异常延迟15分钟，json:" + json +
										 "url:"+ url+",resp:" + resp + " ("
								+ duration + "ms)");
					} catch (Exception e2) {
						// All three attempts threw, so the row is held back for one hour.
						JedisUtil.set("mms_notify_flag_" + mms_id,
								"1");
						JedisUtil.expire("mms_notify_flag_" + mms_id,
								60 * 60);
						logger.error(this.sp
								+ ",第三次推送失败，延迟1小时json:" + json +
								"url:"+ url + "error:"+e.getMessage(), e2);
					}
				}
				// Runs after the retry chain whatever its outcome, logging the first exception
				// even when a retry succeeded.
				long duration = System.currentTimeMillis() - begin;
				logger.error(this.sp + ":json:"
						+ json + "url:" + url+",resp:" +e.getMessage() + " ("
						+ duration + "ms)", e);
			}
		}
		return result;
	}
	

	@Override
	public boolean isPushReply() {
		return !(sp.getReplyUrl() == null || "".equals(sp.getReplyUrl()));
	}
	
}
