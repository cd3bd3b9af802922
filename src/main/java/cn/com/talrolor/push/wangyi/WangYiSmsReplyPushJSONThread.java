/*
 * Polls stored SMS replies for one SP account and pushes them as a single JSON batch to the SP's
 * reply URL, until stopped or until the URL is null or empty. run calls process every
 * LOOP_REPLY_TIME ms. process fetches up to returnSize replies since START_TIME, recv builds the
 * body and posts it, and processResponse reads the answer and marks the batch as pushed. When the
 * result is not "0", process stores the failure text against the same ids. The SP lists are static
 * fields that every constructor rebuilds from the same configuration.
 */
package cn.com.talrolor.push.wangyi;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网易上行推送
 */
public class WangYiSmsReplyPushJSONThread extends ReplyPushThread {
	private static Logger LOGGER = LoggerFactory.getLogger(WangYiSmsReplyPushJSONThread.class);

	private static int LOOP_REPLY_TIME = SystemMessage.getInteger("loop_reply_time", 2000);
	private static String MMS_SP_ID = SystemMessage.getString("wangyi_mms_spid", "");
	private static String HY_SP_ID = SystemMessage.getString("wangyi_hy_spid", "");
	private static String MMS_SC_ID = SystemMessage.getString("wangyi_mms_sc_id", "OC202203090001");
	private static String SMS_SC_ID = SystemMessage.getString("wangyi_sms_sc_id", "OC202203090002");

	private static String START_TIME = SystemMessage.getString("wangyi_start_time", "2022-09-06");
	private static List<String> mmsSpList;
	private static Map<String, String> hySpMap;
	/**
	 * Largest number of replies the DAO is asked to return in one pass.
	 */
	private int returnSize = 400;

	public WangYiSmsReplyPushJSONThread(SpInfo sp) {

		if (StringUtils.isNotBlank(MMS_SP_ID)) {
			mmsSpList = Arrays.asList(MMS_SP_ID.split(","));
		}
		//HY_SP_ID格式：spId|scId,spId|scId
		if (StringUtils.isNotBlank(HY_SP_ID)){
			List<String> list = Arrays.asList(HY_SP_ID.split(","));
			Map<String,String> hyMap = new HashMap<>(32);
			for (String t:list) {
				// Entries without exactly one "|" are skipped, so "a|X,b" keeps only a→X.
				String[] split = t.split("\\|");
				if(split.length ==2){
					hyMap.put(split[0],split[1]);
				}
			}
			LOGGER.info("配置的账号：{}",JSON.toJSONString(hyMap));
			hySpMap = hyMap;
		}
		this.sp = sp;
	}

	@Override
	public void run() {
		// stop and the reply URL are checked again before each pass. The sleep runs even when
		// process throws, so a failed pass is retried after LOOP_REPLY_TIME ms (2000 by default).
		while (!stop && isPushReply()) {
			try {
				process();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				Thread.sleep(LOOP_REPLY_TIME);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void process() {

		String spId = sp.getId();
		LOGGER.info("findReply sp:" + spId);
		// 上行
		Map<String, String> map = SmsReplyDAO.getWangYiReplysToJsonSubPort(spId, returnSize, START_TIME);
		if (map != null && map.get("size") != null) {
			int size = Integer.valueOf(map.get("size"));
			LOGGER.info("findReply sp:" + spId + ",size:" + size);
			if (size > 0) {
				String recv = this.recv(map, "utf-8");
				// recv returns "0" on success, "1" when nothing was accepted, or "1,<msg>" when
				// the service answered with an error. substring(2) drops the "1,", so "1,bad sign"
				// stores "bad sign", while a bare "1" is stored as is.
				if (!Objects.equals(recv, "0")) {
					//推送失败时更新记录并附带失败信息
					String ids = map.get("ids");
					SmsReplyDAO.updateReplyRecordById(ids, recv.length() > 2 ? recv.substring(2) : recv);
				}
			}
		}

	}

	/**
	 * 上行数据推送
	 */
	public String recv(Map<String, String> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String replys = reports_map.get("replys");
			String ids = reports_map.get("ids");
			String url = sp.getReplyUrl();
			String spId = sp.getId();
			try {
				if (replys != null) {
					JSONObject json = new JSONObject();
					// sc_id defaults to the SMS value. An SP in the MMS list gets MMS_SC_ID;
					// otherwise an SP in the spId|scId map gets its mapped value. The MMS list
					// wins when an SP appears in both.
					json.put("sc_id", SMS_SC_ID);
					// replys must already be JSON array text. A parse error falls to the catch and
					// leaves result "1".
					json.put("msg_reply_list", JSONArray.parse(replys));

					if (mmsSpList != null && mmsSpList.size() > 0 && mmsSpList.contains(spId)) {
						json.put("sc_id", MMS_SC_ID);
					}else {
						if (CollectionUtil.isNotEmpty(hySpMap)) {
							if (hySpMap.containsKey(spId)) {
								json.put("sc_id",hySpMap.get(spId));
							}
						}
					}
					String resp = HttpClientUtil.post(url, json, charset);
					result = processResponse(resp, ids);

					long duration = System.currentTimeMillis() - begin;
					LOGGER.info("msg_reply_list:" + json + ",sp:" + sp.getId() + ",url:" + url + ",resp:" + resp
							+ " (" + duration + "ms)");
				}
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				LOGGER.error("msg_reply_list:" + replys + ",sp:" + sp.getId() + ",url:"
						+ sp.getReplyUrl() + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}

	/**
	 * 处理推送接口返回结果
	 */
	public String processResponse(String resp, String ids) {
		String result = "1";
		try {
			// A null or empty resp, or a resp that is not JSON, returns plain "1".
			if (resp != null && !"".equals(resp)) {
				JSONObject jsonObject = JSON.parseObject(resp);
				// Only code "0000" counts as accepted; then the ids are marked with the
				// one-argument update and "0" is returned. Any other code returns "1," plus the
				// msg field, for example "1,null" when msg is absent.
				if (Objects.equals(jsonObject.getString("code"), "0000")) {
					SmsReplyDAO.updateReplyRecordById(ids);
					result = "0";
				} else {
					result = result.concat("," + jsonObject.getString("msg"));
					LOGGER.error("WangYiSmsReplyPushJSONThread|调用网易上行接口失败！失败原因：" + resp);
				}
			}
		} catch (Exception ex) {
			LOGGER.error(resp + "_" + ex.getMessage(), ex);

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
