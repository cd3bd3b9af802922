/*
 * Polls one SP's pending replies, posts them as a single body to the SP's reply URL, and records
 * the outcome for the batch. run repeats process while the thread is not stopped and the reply URL
 * is set. process asks SmsReplyDAO for a map holding size, replys and ids, and passes it to recv
 * for the HTTP post. recv hands the response to processResponse, which marks the ids pushed on an
 * ok reply; on any other outcome process stores a status for the same ids.
 */
package cn.com.talrolor.push.zhongan;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZhongAnSmsReplyPushJSONThread extends ReplyPushThread {
	private static Logger LOGGER = LoggerFactory.getLogger(ZhongAnSmsReplyPushJSONThread.class);
	/**
	 * Pause between polling rounds in milliseconds, default 2000.
	 */
	private static int LOOP_REPLY_TIME = SystemMessage.getInteger("loop_reply_time", 2000);
	private static String encodeRules = SystemMessage.getString("encodeRules", "YOUR_AES_KEY");
	/**
	 * Upper bound on replies fetched per round.
	 */
	private int returnSize = 200;

	public ZhongAnSmsReplyPushJSONThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		// The condition is checked before every round, so setting stop or clearing the reply URL
		// ends the thread after the current sleep.
		while ((!stop) && this.isPushReply()) {
			try {
				process();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sleeping sits in its own try so a round that threw still waits before the next poll.
			try {
				Thread.sleep(LOOP_REPLY_TIME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void process() {
		String spId = sp.getId();
		LOGGER.info("findReply sp:" + spId);
		Map<String, String> map = SmsReplyDAO.getZhongAnReplysToJsonSubPort(spId, returnSize, encodeRules);
		// A null map or one without size means nothing to push this round.
		if ((map != null) && (map.get("size") != null)) {
			int size = Integer.valueOf(map.get("size"));
			LOGGER.info("findReply sp:" + spId + ",size:" + size);
			if (size > 0) {
				String recv = recv(map, "utf-8");
				// recv only yields "0" or "1" here, so on failure the ternary passes "1" as the
				// status stored for the ids.
				if (!Objects.equals(recv, "0")) {
					String ids = map.get("ids");
					SmsReplyDAO.updateReplyRecordById(ids, recv.length() > 2 ? recv.substring(2) : recv);
				}
			}
		}
	}

	public String recv(Map<String, String> reports_map,String charset) {
		// Stays "1" when the map is empty, replys is null or the post throws.
		String result = "1";// 0 发送成功 1发送失败
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String replys = reports_map.get("replys");
			String ids = reports_map.get("ids");
			String url = sp.getReplyUrl();
			String spId = sp.getId();
			try {
				if (replys != null) {
					String resp = HttpClientUtil.post(url, replys,charset);
					result = processResponse(resp,ids);
					long duration = System.currentTimeMillis() - begin;
					LOGGER.info("msg_reply_list:" + replys + ",sp:" + spId + ",url:" + url + ",resp:" + resp + " (" + duration + "ms)");
				}
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				LOGGER.error("msg_reply_list:" + replys + ",sp:" + spId + ",url:" + sp.getReplyUrl() + ",resp:" + e.getMessage() + " (" + duration + "ms)",
						e);
			}
		}
		return result;
	}

	public String processResponse(String resp, String ids) {
		String result = "1";
		try {
			if (resp != null && !"".equals(resp)) {
				// Compared ignoring case, so OK also counts; any other non-empty body is logged
				// and leaves the result at "1".
				if (Objects.equals(resp.toLowerCase(), "ok")) {
					SmsReplyDAO.updateReplyRecordById(ids);
					result = "0";
				}else{
					LOGGER.error("ZhongAnSmsReplyPushJSONThread|调用众安上行接口失败！失败原因：" + resp);
				}
			}
		} catch (Exception e) {
			LOGGER.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public boolean isPushReply() {
		return sp.getReplyUrl() != null && !"".equals(sp.getReplyUrl());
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
