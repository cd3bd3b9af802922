/*
 * Polls one sp's pending SMS replies, posts them as JSON to the sp's reply URL, and marks them
 * sent only once the receiver answers exactly "1". run repeats process, then sleeps, until close()
 * is called or the sp has no reply URL. process fetches up to returnSize replies from SmsReplyDAO
 * as a map with "size", "replys" and "ids". recv turns "replys" into a request with
 * createRequestmap, posts it, and passes the body and "ids" to processResponse, retrying a
 * rejected or failed post after 5 s and again after 180 s.
 */
package cn.com.talrolor.push.youkun;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.AESUtil;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YouKunSmsReplyPushThread extends ReplyPushThread {

	private static Logger logger = LoggerFactory
			.getLogger(YouKunSmsReplyPushThread.class);

	private static String apiKey = SystemMessage.getString("youkunApiKey");

	private SpInfo sp;

	/**
	 * Pause between polling rounds, read from configuration with a default of 2000 ms.
	 */
	private static int loop_reply_time = SystemMessage.getInteger(
			"loop_reply_time", 2000);

	/**
	 * Upper limit on replies fetched and posted in one round.
	 */
	private int returnSize = 1000;

	// one pair a thread: SimpleDateFormat is not safe to share between the sp threads
	private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	public YouKunSmsReplyPushThread(SpInfo sp) {
		super();
		this.sp = sp;
	}

	@Override
	public void run() {
		// Both conditions are checked again each round, so close() or a setSp with an empty reply
		// URL ends the loop only after the current process() and sleep finish.
		while (!stop && isPushReply()) {
			try {
				process();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(loop_reply_time);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void process() {
		String spId = sp.getId();
		Map<String, String> map = SmsReplyDAO.getReplysToJson(spId,
				returnSize);
		// A null map or a missing "size" skips the round; a non-numeric size throws out of
		// process() and run() prints it.
		if (map != null && map.get("size") != null) {
			int size = Integer.valueOf(map.get("size"));
			if (size > 0) {
				recv(map, "utf-8");
			}
		}
	}



	public JSONObject createRequestmap(String replys) {
		JSONObject param_map = new JSONObject();
		// Any failure is logged and null is returned, so that a batch is never posted without
		// "data".
		try {
			JSONArray retList = new JSONArray();
			JSONArray replyArr = JSONObject.parseArray(replys);
			for(int i=0;i<replyArr.size();i++){
				JSONObject ret = new JSONObject();
				JSONObject reply = replyArr.getJSONObject(i);
				// Only the AES-encrypted mobile number, keyed by apiKey, is sent as pid; the raw
				// number never goes into the request.
				String pid = AESUtil.encry(reply.getString("mobile"), apiKey);
				ret.put("pid", pid);
				ret.put("msg", reply.getString("content"));
				// The reply time is reparsed from "yyyy-MM-dd HH:mm:ss" into "yyyyMMddHHmmss"; a
				// time in another pattern makes parse throw, which drops the whole batch.
				Date d = inputFormat.parse(reply.getString("reply_time"));
				String new_reportTime = outputFormat.format(d);
				ret.put("time", new_reportTime);
				retList.add(ret);
			}
			param_map.put("data", retList);
		} catch (Exception e) {
			logger.error(Thread.currentThread().getName() + ":" + "param_map:"
					+ param_map + ",resp:" + e.getMessage(), e);
			return null;
		}
		return param_map;
	}

	/**
	 * Returns "0" only when some attempt was accepted and its records were marked; otherwise "1".
	 * A rejected batch can hold this thread for over three minutes of sleeps before giving up
	 * until the next round.
	 */
	public String recv(Map<String, String> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String reports = reports_map.get("replys");
			String ids = reports_map.get("ids");
			String url = sp.getReplyUrl();
			JSONObject param_map = createRequestmap(reports);
			String resp = "";
			try {
				// A null request means conversion failed, so nothing is posted and the result
				// stays "1".
				if (param_map != null) {
					resp = HttpClientUtil.post(url, param_map, charset);
					result = processResponse(resp, ids);
					if (!"0".equals(result)) {
						try {
							Thread.sleep(5000);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						resp = HttpClientUtil.post(url, param_map, charset);
						result = processResponse(resp, ids);
						if (!"0".equals(result)) {
							try {
								Thread.sleep(180000);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							resp = HttpClientUtil.post(url, param_map, charset);
							result = processResponse(resp, ids);
						}
					}
					long duration = System.currentTimeMillis() - begin;
					logger.info(Thread.currentThread().getName() + ":"
							+ "param_map:" + param_map + ",resp:" + resp + " ("
							+ duration + "ms)");
				}
			} catch (Exception e) {
				// Reached only when a post throws. The next attempt waits 5 s, and the 180 s
				// attempt follows only if that one also throws; a plain rejection here gets no
				// further try.
				try {
					Thread.sleep(5000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// 再次推送
				try {
					resp = HttpClientUtil.post(url, param_map, charset);
					result = processResponse(resp, ids);
				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						Thread.sleep(180000);
					} catch (Exception exx) {
						exx.printStackTrace();
					}
					try {
						resp = HttpClientUtil.post(url, param_map, charset);
						result = processResponse(resp, ids);
					} catch (Exception exx) {
						exx.printStackTrace();
					}
				}
				long duration = System.currentTimeMillis() - begin;
				logger.error(Thread.currentThread().getName() + ":"
						+ "param_map:" + param_map + ",resp:" + e.getMessage()
						+ " (" + duration + "ms)", e);
			}

		}
		return result;
	}

	/**
	 * Example: body "1" with a successful update gives "0"; body "0", or "1" whose update throws,
	 * gives "1", so recv posts the same batch again.
	 */
	public String processResponse(String resp, String ids) {
		String result = "1";
		if ("1".equals(resp)) {// 成功
			try {
				SmsReplyDAO.updateReplyRecordById(ids);
				result = "0";
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.error(resp + "_" + ex.getMessage(), ex);
			}
		}
		return result;
	}

	@Override
	public void close() {
		// Only raises the flag; run() notices it at its next loop check.
		stop = true;
	}

	@Override
	public boolean isPushReply() {
		// A null or empty reply URL turns pushing off for this sp.
		return (sp.getReplyUrl() != null && !"".equals(sp.getReplyUrl()));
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
