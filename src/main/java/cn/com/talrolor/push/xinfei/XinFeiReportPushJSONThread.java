/*
 * Pushes delivery status reports for one SP in a timed loop, sending each batch as one request
 * rather than one request per record. process asks findJSONReport for up to returnSize reports,
 * drawn first from getReportsLimitBy and topped up from getReportsLimitByLong. Each report becomes
 * a JSON entry with status, codes, mobile, fee count and delivery time. recvs wraps the batch as
 * {"reports":[...]}, encrypts and signs it the same way the reply pusher does, and posts it up to
 * three times; processResponses verifies the signed answer and deletes the pushed ids on an "ok".
 * A batch that comes back exactly full is followed at once by another fetch, so a backlog drains
 * within one pass while pushes keep being confirmed.
 */
package cn.com.talrolor.push.xinfei;

import cn.com.talrolor.push.bo.ReportBO;
import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 状态报告推送线程，推送的对象是SP。每个SP对应一个线程对象。
 * <p>
 * 组装JSON格式并加密签名，通过HTTP-POST向业务平台批量推送。每批上限500条，若取到的数量等于500条则继续取下一批推送。
 * <p>
 * 通过 {@link #close()} 方法将stop的值设为true来关闭推送线程。
 */
public class XinFeiReportPushJSONThread extends ReportPushThread {

	private static Logger logger = LoggerFactory.getLogger(XinFeiReportPushJSONThread.class);
	// 上报SP状态信息的对象
	private SpInfo sp;
	// 状态报告推送间隔时间
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 1000);
	// 时间格式
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Serves both as the fetch limit in findJSONReport and as the full-batch test in process, so
	 * changing it changes when process keeps draining.
	 */
	private int returnSize = 500;
	private static String SIGN_KEY_TEST = SystemMessage.getString("xinfeiKeyTest", "CHANGE_ME_TEST_SIGN_KEY");
	private static String SIGN_KEY = SystemMessage.getString("xinfeiKey", "CHANGE_ME_SIGN_KEY");
	/**
	 * Default channel name, replaced for a single call in recvs by a channel query parameter on
	 * the report URL.
	 */
	private static String channel = SystemMessage.getString("xinfeiChannel", "xinfei");

	public XinFeiReportPushJSONThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		// The report URL is checked again before each pass, so clearing it through setSp ends the
		// thread just as close does.
		while (!stop && isPushReport()) {
			try {
				process();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(loop_report_time);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void process() {
		String spId = sp.getId();
		Map<String, Object> map = findJSONReport(spId);
		// findJSONReport sets "size" unless it fails before the end of its try block. In that case
		// the map is empty, Integer.valueOf gets null and throws, and run logs the error and
		// sleeps until the next pass.
		int size = Integer.valueOf((String) map.get("size"));
		// size counts only reports that converted, so a full fetch with one bad row reports 499
		// and ends the loop. The rest wait for the next round, as they do when a push fails.
		while (!stop && size > 0 && size == returnSize) {
			// A full batch that is not confirmed with "0" ends the pass at once. The final push
			// below is then skipped, and the reports wait for the next pass.
			if (!"0".equals(recvs(map, "utf-8"))) {
				return;
			}
			map = findJSONReport(spId);
			size = Integer.valueOf((String) map.get("size"));
		}
		// A short last batch is pushed once through recvs, with its own retries, and its result is
		// not checked.
		if (size > 0) {
			recvs(map, "utf-8");
		}
	}

	/**
	 * 查询单个SP待推送的状态报告，并组装成推送用的JSON数组。
	 *
	 * @param spId
	 * @return 包含reports、ids、size等键的Map
	 */
	public Map<String, Object> findJSONReport(String spId) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			long begintime = System.currentTimeMillis();
			logger.info("findReport sp:" + spId);
			List<ReportBO> list = new ArrayList<ReportBO>();
			// Reports from the short source come first and the long source only fills the gap:
			// with 320 short reports the long query is asked for 180, and with 500 it is not
			// queried at all.
			List<ReportBO> listShort = SmsReportDAO.getReportsLimitBy(spId, returnSize);
			if (listShort != null && !listShort.isEmpty()) {
				list.addAll(listShort);
			}
			if (list.size() < returnSize) {
				List<ReportBO> listLong = SmsReportDAO.getReportsLimitByLong(spId, returnSize - list.size());
				if (listLong != null && !listLong.isEmpty()) {
					list.addAll(listLong);
				}
			}
			long end = System.currentTimeMillis();
			int n = 0;
			if (list != null && list.size() > 0) {
				logger.info(spId + ",report size:" + list.size() + "(" + (end - begintime) + "ms)");
				StringBuffer ids = new StringBuffer();
				StringBuffer skipped = new StringBuffer();
				JSONArray array = new JSONArray();
				for (int i = 0; i < list.size(); i++) {
					ReportBO report = list.get(i);
					JSONObject subjson = new JSONObject();
					try {
						// Only a result of "0" counts as delivered. Any other value, null
						// included, becomes "failed", with the report's desc used as both code and
						// message.
						if ("0".equals(report.getResult())) {
							subjson.put("status", "delivered");
							subjson.put("deliveryCode", "ok");
							subjson.put("deliveryMsg", "下发成功");
						} else {
							subjson.put("status", "failed");
							subjson.put("deliveryCode", report.getDesc());
							subjson.put("deliveryMsg", report.getDesc());
						}
						String sn = report.getSn();
						if (sn != null && !"".equals(sn)) {
							// "a_b" gives agentId "a" and callData "b", and "a_" an empty callData.
							// Anything after a second underscore is dropped, and an sn without "_"
							// goes into agentId alone.
							if (sn.contains("_")) {
								String[] sns = sn.split("_", -1);
								subjson.put("agentId", sns[0]);
								subjson.put("callData", sns[1]);
							} else {
								subjson.put("agentId", sn);
							}
						}
						subjson.put("mobile", report.getMdn());
						subjson.put("feeCount", report.getFeeCount());
						String[] parsePatterns = new String[] { "yyyyMMddHHmmss" };
						// arrive_time must match yyyyMMddHHmmss. A parse failure, or a non-numeric
						// fee count, skips the whole report: its id is then left out of ids, and
						// it is moved to api_sms_arrive_again.
						subjson.put("deliveryTime", fdf.format(DateUtils.parseDate(report.getArrive_time(), parsePatterns)));
						array.add(subjson);
						// ids is built only from reports that converted, so a confirmed push
						// deletes just those. The trailing comma is kept, as in "11,12,".
						ids.append(report.getId() + ",");
						n++;
					} catch (Exception e2) {
						logger.error("findReport sp:" + spId + "_" + e2.getMessage(), e2);
						skipped.append(report.getId() + ",");
					}
				}
				// Called on every non-empty fetch, and gets an empty string when nothing was
				// skipped.
				SmsReportDAO.insertBatchReportFail("api_sms_arrive_again", skipped.toString());
				// The status summary is computed over the whole fetched list, skipped rows
				// included.
				map.putAll(getReportStutas(list));
				map.put("reports", array);
				map.put("ids", ids.toString());
			}
			// Set even when nothing was fetched, so process sees "0" and stops draining.
			map.put("size", String.valueOf(n));

		} catch (Exception e1) {

			logger.error("findReport sp:" + spId + "_" + e1.getMessage(), e1);
		}
		return map;
	}

	/**
	 * 方法功能：生成POST方式实现的状态报告推送时要组装的参数Map
	 *
	 * @param reports
	 * @return
	 */
	public Map<String, String> createRequestmap(String reports) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			param_map.put("reports", reports);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	/**
	 * 通过HTTP-POST方式将短信的状态报告批量推送给SP方，失败时间隔5秒重试，最多推送三次。
	 *
	 * @param reports_map
	 * @param charset
	 * @return 推送结果，0为成功
	 */
	public String recvs(Map<String, Object> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		// A map from a failed findJSONReport is empty, and one from an empty fetch holds only
		// "size". In both cases nothing is posted and "1" is returned.
		if (reports_map != null && reports_map.size() > 0) {
			JSONArray reports = (JSONArray) reports_map.get("reports");
			String ids = (String) reports_map.get("ids");
			String channelName = channel;
			try {
				if (reports != null && reports.size() > 0) {
					String url = sp.getReportUrl();
					// Parameters are stripped from the post URL and only channel is kept,
					// overriding the default for this call alone, as in the reply pusher.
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
					JSONObject requestJson = new JSONObject();
					JSONObject json = new JSONObject();
					// The whole batch is one encrypted payload, so the SP confirms or rejects all
					// of its ids together.
					json.put("reports", reports);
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
					/** POST通道状态报告推送 **/
					String resp = HttpClientUtil.post(url, requestJson, charset);
					// The same signed request is posted up to three times with 5 s sleeps between
					// attempts, so a batch the SP keeps rejecting holds this thread for at least
					// 10 s.
					result = processResponses(resp, ids);
					if ("1".equals(result)) {
						Thread.sleep(5000);
						resp = HttpClientUtil.post(url, requestJson, charset);
						result = processResponses(resp, ids);
						if ("1".equals(result)) {
							Thread.sleep(5000);
							resp = HttpClientUtil.post(url, requestJson, charset);
							result = processResponses(resp, ids);
							if ("1".equals(result)) {
								// After the third unconfirmed attempt the ids are passed to
								// deleteReportMongo as well, while result stays "1".
								SmsReportDAO.deleteReportMongo(ids);
							}
						}
					}
					// The duration covers every attempt and both sleeps.
					long duration = System.currentTimeMillis() - begin;
					logger.info("sp:" + sp.getId() + ",reports:" + reports + ",reqJson:" + requestJson + ",url:" + url + ",resp:" + resp + " (" + duration + "ms)");
				}
			} catch (Exception e) {
				// An interrupted sleep, or an error while building or posting the request, lands
				// here and keeps the result of the last completed attempt: "1" if none was
				// confirmed.
				long duration = System.currentTimeMillis() - begin;
				logger.error("sp:" + sp.getId() + ",param_map:" + reports_map + ",url:" + sp.getReportUrl() + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			logger.info("本次推送，sp:" + sp.getId() + ",faill:" + reports_map.get("fail") + ",succ:" + reports_map.get("succ") + ",\t推送结果（0：成功）:" + result);
		}
		return result;
	}

	/**
	 * Applies the same check as the reply pusher's processResponse. The response must carry a sign
	 * that matches one recomputed over its channel and bizContent, and its decrypted text must
	 * contain the word "ok"; only then are the ids deleted and "0" returned. A null, unparsable or
	 * mis-signed response yields "1".
	 */
	public String processResponses(String resp, String ids) {
		String result = "1";
		String decrypt = "";
		
		try {
			JSONObject respJson = JSON.parseObject(resp);
			String bizContent = respJson.getString("bizContent");
			String sign = respJson.getString("sign");
			String channel = respJson.getString("channel");
				
			HashMap<String, String> signMap = new HashMap<>(8);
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
				if (decrypt != null && !"".equals(decrypt) && decrypt.toLowerCase().matches("(?s).*\\bok\\b.*")) {
					logger.info("deleteReportMongo:" + ids);
					SmsReportDAO.deleteReportMongo(ids);
					result = "0";
				}
			}
			logger.info("sp:" + sp.getId() + "sign:" + sign + ",新加密：" + newSign + ",decrypt:" + decrypt);
		} catch (Exception e) {
			logger.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 删除已推送的report记录。
	 *
	 * @param resp
	 *            SP平台HTTP返回的响应字符串，仅用于日志
	 * @param ids
	 *            report记录的id组合，格式为id1,id2,id3,……
	 */
	public String processResponse(String resp, String ids) {
		String result = "1";
		try {
			// Returns "0" whenever deleteReports returns normally, whatever the response says.
			SmsReportDAO.deleteReports(ids);
			result = "0";
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 外部调用，通过设置此线程对象的stop的值为true来关闭推送线程
	 */
	@Override
	public void close() {
		// Both run's loop and process's drain loop read stop, so the batch in progress still
		// finishes, retries and the final short push included, before the thread ends.
		stop = true;
	}

	/**
	 * 返回SP设置中状态报告推送的URL地址是否非空
	 *
	 * @return
	 */
	@Override
	public boolean isPushReport() {
		return sp.getReportUrl() != null && !"".equals(sp.getReportUrl());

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
