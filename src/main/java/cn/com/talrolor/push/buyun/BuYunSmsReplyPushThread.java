/*
 * Polls one account's stored SMS replies, posts each one to the account's reply URL as a form, and
 * marks it done on success. run loops while not stopped and a reply URL is set, calling process
 * and then sleeping. process asks SmsReplyDAO for a batch of one reply, and recv builds the form
 * through createRequestmap and posts it with up to three tries. Each response goes to
 * processResponse, which marks the ids in the DAO only on success. The SpInfo in sp is read again
 * on every pass, so setSp changes the target for later polls.
 */
package cn.com.talrolor.push.buyun;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuYunSmsReplyPushThread extends ReplyPushThread {
	private static Logger logger = LoggerFactory.getLogger(BuYunSmsReplyPushThread.class);
	private SpInfo sp;
	/**
	 * Read once when the class loads, with a default of 2000 ms, and shared by all instances as
	 * the pause between polls.
	 */
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);
	/**
	 * Batch size of one. createRequestmap reads only the first array element, so a larger size
	 * would post only one reply yet mark every returned id.
	 */
	private int returnSize = 1;
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmm");

	public BuYunSmsReplyPushThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		// Exceptions from process are printed and the loop goes on, so one failed poll never ends
		// the thread.
		while (!stop && isPushReply()) {
			try {
				process();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(loop_reply_time);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	public void process() {
		String spId = sp.getId();
		logger.info("findReply sp:" + spId);
		Map<String, String> map = SmsReplyDAO.getReplysToJson(spId, returnSize);
		if (map != null && map.get("size") != null) {
			// A non-numeric size throws here, and run catches it.
			int size = Integer.valueOf(map.get("size"));
			if (size > 0) {
				recv(map, "utf-8");
			}
		}
	}

	/**
	 * Only element 0 of the array is read, which matches returnSize of 1. If parsing fails, null is
	 * returned and nothing is posted.
	 */
	public Map<String, String> createRequestmap(String replys) {
		Map<String, String> param_map = new HashMap<>();
		try {
			param_map.put("receiver", sp.getPush_receiver());
			param_map.put("pswd", sp.getPush_pswd()); // 通道密码
			JSONArray replyArr = JSONObject.parseArray(replys);
			JSONObject reply = replyArr.getJSONObject(0);
			Date d = DateUtils.parseDate(reply.getString("reply_time"), new String[] { "yyyyMMddHHmm", "yyyy-MM-dd HH:mm:ss" });
			String new_reportTime = fdt.format(d);
			param_map.put("moTime", new_reportTime); // 用户回复短信时间
			param_map.put("mobile", reply.getString("mobile")); // 手机号
			param_map.put("msg", reply.getString("content")); // 短信内容
			param_map.put("destcode", reply.getString("callmdn")); // 通道码
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return param_map;
	}

	public String recv(Map<String, String> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String resp = "";
			String reports = reports_map.get("replys");
			String ids = reports_map.get("ids");
			String url = sp.getReplyUrl();
			Map<String, String> param_map = this.createRequestmap(reports);
			// copy for logging, without the channel password
			Map<String, String> log_map = param_map == null ? null : new HashMap<>(param_map);
			if (log_map != null) {
				log_map.remove("pswd");
			}
			try {
				if (param_map != null) {
					// Retry ladder: a failed first post waits 5 s and tries again, then waits 180
					// s for a third and last try. One reply can therefore hold this thread for
					// over three minutes.
					resp = HttpClientUtil.post(url, param_map, charset);
					result = processResponse(resp, ids);
					if (!"0".equals(result)) {
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						resp = HttpClientUtil.post(url, param_map, charset);
						result = processResponse(resp, ids);
						if (!"0".equals(result)) {
							try {
								Thread.sleep(180000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							resp = HttpClientUtil.post(url, param_map, charset);
							result = processResponse(resp, ids);
						}
					}
					long duration = System.currentTimeMillis() - begin;
					logger.info(Thread.currentThread().getName() + ":param_map:" + log_map + ",resp:" + resp + " (" + duration + "ms)");
				} else {
					// a reply that cannot be read is marked failed, so that it does not hold up the rest
					SmsReplyDAO.updateReplyRecordById(ids, "数据格式错误");
				}
			} catch (Exception e2) {
				// If a post throws, this path repeats the 5 s and 180 s waits with up to two more
				// posts. Each post is guarded, so a second throw just ends the retries.
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					resp = HttpClientUtil.post(url, param_map, charset);
					result = processResponse(resp, ids);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						Thread.sleep(180000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						resp = HttpClientUtil.post(url, param_map, charset);
						result = processResponse(resp, ids);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				long duration = System.currentTimeMillis() - begin;
				logger.error(Thread.currentThread().getName() + ":param_map:" + log_map + ",resp:" + e2.getMessage() + " (" + duration + "ms)", e2);
			}
		}
		return result;
	}

	/**
	 * Returns "0" when resp is 0 or contains succ (not unsucc) and the DAO update succeeds. ids
	 * are marked only in that case.
	 */
	public String processResponse(String resp, String ids) {
		String result = "1";
		try {
			// The substring unsucc is removed before looking for succ. For example, "unsuccess"
			// leaves "ess" and fails, while "success" passes. Only the 0 check trims the response.
			if (resp != null && ("0".equals(resp.trim()) || resp.toLowerCase().replace("unsucc", "").contains("succ"))) {
				SmsReplyDAO.updateReplyRecordById(ids);
				result = "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public void close() {
		// The loop sees this at its next check, which may come only after a poll's sleep or a
		// retry wait of up to 180 s.
		stop = true;
	}

	@Override
	public boolean isPushReply() {
		return null != sp.getReplyUrl() && !"".equals(sp.getReplyUrl());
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
