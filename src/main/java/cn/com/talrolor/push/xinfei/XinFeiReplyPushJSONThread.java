/*
 * Pushes upstream SMS replies for one SP to that SP's reply URL in a timed loop. Each pass of run
 * calls process, which works out the target URL and channel name, fetches up to returnSize pending
 * replies as a JSON array plus an ids string, and hands them to recv. recv encrypts each reply on
 * its own, signs channel and bizContent with the test or production key, and posts it. It then
 * passes the response to processResponse, which checks the response signature before reading its
 * decrypted text. The sp field, inherited and set in the constructor or setSp, is read on every
 * pass, and the stop flag ends the loop.
 */
package cn.com.talrolor.push.xinfei;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XinFeiReplyPushJSONThread extends ReplyPushThread {

	private static Logger logger = LoggerFactory.getLogger(XinFeiReplyPushJSONThread.class);
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);
	private static String SIGN_KEY_TEST = SystemMessage.getString("xinfeiKeyTest", "CHANGE_ME_TEST_SIGN_KEY");
	private static String SIGN_KEY = SystemMessage.getString("xinfeiKey", "CHANGE_ME_SIGN_KEY");
	private static String channel = SystemMessage.getString("xinfeiChannel", "xinfei");		
	/**
	 * Passed to the DAO as the limit on replies fetched in one pass.
	 */
	private int returnSize = 400;

	public XinFeiReplyPushJSONThread(SpInfo sp) {
		this.sp = sp;
	}

	/**
	 * 上行推送的执行方法，通过loop_reply_time线程休眠，控制loop_reply_time毫秒将上行回复推送给SP一次。
	 *
	 * @see Thread#run()
	 */
	@Override
	public void run() {
		// Both conditions are checked again before every pass, so clearing the SP's reply URL
		// through setSp ends the thread just as stop does. An exception from process is printed
		// and the sleep still happens.
		while (!stop && isPushReply()) {
			try {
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

	/**
	 * 处理逻辑：
	 * <p>
	 * 1、解析上行推送地址中的参数，若包含channel则使用其作为渠道名。
	 * <p>
	 * 2、获取上行记录，调用recv方法逐条加密签名后推送。
	 */
	public void process() {
		String spId = sp.getId();
		String url = sp.getReplyUrl();
		String channelName = channel;
		if (url.contains("?")) {
			String[] params = url.split("\\?");
			url = params[0];
			JSONObject jsonObject = new JSONObject();
			for (String param : params[1].split("&")) {
				int idx = param.indexOf("=");
				if (idx > 0) {
					try {
						String key = URLDecoder.decode(param.substring(0, idx), StandardCharsets.UTF_8.toString());
						String value = URLDecoder.decode(param.substring(idx + 1), StandardCharsets.UTF_8.toString());
						jsonObject.put(key, value);
					} catch (Exception e) {
						logger.error("解析参数异常", e);
					}
				}
			}
			if (jsonObject.containsKey("channel")) {
				channelName = jsonObject.getString("channel");
			}
		}

		/** 短信上行 **/
		logger.info("findReply sp:" + spId);

		// The DAO gets both the resolved channel name and the configured default. The map it
		// returns is read here for "size" and in recv for "replys", a JSON array string, and
		// "ids".
		Map<String, String> map = SmsReplyDAO.getXinFeiReplysToJsonSubPort(spId, returnSize, channelName, channel);
		if (map != null && map.get("size") != null) {
			int size = Integer.valueOf(map.get("size"));
			logger.info("findReply sp:" + spId + ",size:" + size);
			if (size > 0) {
				recv(map, "utf-8", channelName, url);
			}
		}
	}

	public String recv(Map<String, String> reports_map, String charset, String channelName, String url) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String replys = reports_map.get("replys");
			String ids = reports_map.get("ids");
			try {
				if (StringUtils.isNotBlank(replys)) {
					JSONArray array = JSONArray.parseArray(replys);
					for (int i = 0; i < array.size(); i++) {
						JSONObject json = array.getJSONObject(i);
						JSONObject requestJson = new JSONObject();
						String sign = "";
						String bizContent = "";
						// 测试/开发环境使用测试密钥
						if (sp.getReportUrl().contains("testxinfei") || sp.getReportUrl().contains("devxinfei")) {
							bizContent = XinFeiUtil.encrypt(json.toJSONString(), SIGN_KEY_TEST);
							HashMap<String, String> signMap = new HashMap<>(8);
							signMap.put("channel", channelName);
							signMap.put("bizContent", bizContent);
							sign = XinFeiUtil.generateSign(signMap, SIGN_KEY_TEST);
						} else {
							bizContent = XinFeiUtil.encrypt(json.toJSONString(), SIGN_KEY);
							HashMap<String, String> signMap = new HashMap<>(8);
							signMap.put("channel", channelName);
							signMap.put("bizContent", bizContent);
							sign = XinFeiUtil.generateSign(signMap, SIGN_KEY);
						}

						requestJson.put("channel", channelName);
						requestJson.put("sign", sign);
						requestJson.put("bizContent", bizContent);

						String resp = HttpClientUtil.post(url, requestJson, charset);
						// begin is set once per call, so the logged duration grows across the
						// records of a batch.
						long duration = System.currentTimeMillis() - begin;
						logger.info("replys:" + json + "," + requestJson + ",sp:" + sp.getId() + ",url:" + url + ",resp:" + resp + " (" + duration + "ms)");
						// ids holds the whole batch's ids, so every record's push updates the same
						// set. processResponse updates it on an "ok" reply, and the next line does
						// so when the result is "1".
						result = processResponse(resp, ids);
						if ("1".equals(result)) {
							SmsReplyDAO.updateReplyRecordById(ids);
						}
					}

				}
			} catch (Exception e) {
				// An exception, such as replys not parsing as a JSON array, keeps the last result,
				// so the ids are still updated here when it is "1".
				if ("1".equals(result)) {
					SmsReplyDAO.updateReplyRecordById(ids);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.error("replys:" + replys + ",sp:" + sp.getId() + ",url:" + sp.getReplyUrl() + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}

	/**
	 * Returns "0" only when the response's sign equals one recomputed over its own channel and
	 * bizContent with the same key as the request, and the decrypted bizContent contains the word
	 * "ok" in any case. Every other outcome, including a null or unparsable response, returns "1".
	 */
	public String processResponse(String resp, String ids) {
		String result = "1";
		String decrypt = "";
		try {
			JSONObject respJson = JSON.parseObject(resp);
			String bizContent = respJson.getString("bizContent");
			String sign = respJson.getString("sign");
			String channel = respJson.getString("channel");

			HashMap<String, String> signMap = new HashMap<String, String>(8);
			signMap.put("channel", channel);
			signMap.put("bizContent", bizContent);
			String newSign = "";
			if (sp.getReportUrl().contains("testxinfei") || sp.getReportUrl().contains("devxinfei")) {
				newSign = XinFeiUtil.generateSign(signMap, SIGN_KEY_TEST);
			} else {
				newSign = XinFeiUtil.generateSign(signMap, SIGN_KEY);
			}
			if (newSign.equals(sign)) {
				if (sp.getReportUrl().contains("testxinfei") || sp.getReportUrl().contains("devxinfei")) {
					decrypt = XinFeiUtil.decrypt(bizContent, SIGN_KEY_TEST);
				} else {
					decrypt = XinFeiUtil.decrypt(bizContent, SIGN_KEY);
				}
				// (?s) lets . match across newlines, and \b requires a whole word: a decrypted
				// {"code":"OK"} matches, "token" does not.
				if (decrypt != null && !"".equals(decrypt) && decrypt.toLowerCase().matches("(?s).*\\bok\\b.*")) {
					SmsReplyDAO.updateReplyRecordById(ids);
					result = "0";
				}
			}
			logger.info("sp:" + sp.getId() + "sign:" + sign + ",新加密：" + newSign + ",decrypt:" + decrypt);
		} catch (Exception e) {
			logger.error(resp + "_" + e.getMessage(), e);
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
