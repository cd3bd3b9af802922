/*
 * Runs a background loop that, for one sp, fetches up to returnSize pending status reports and
 * converts them to a JSON array. It posts them as {"reports":[...]} to the sp's report URL and
 * deletes the sent records by id once the reply reads as accepted. run calls process each round
 * and pauses; process keeps fetching and posting while batches come back full and ends the round
 * early when a post is not accepted. findJSONReport builds the payload and id list and hands ids
 * it cannot convert to insertBatchReportFail. recvs posts and passes the reply to
 * processResponses.
 */
package cn.com.talrolor.push.report;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON格式推送通道<br>
 * POST参数：<br>
 * {"reports":[{"mobile":,"result":,"taskid":,"stat":,
 * "sendtime":,"report_time":,"num":,"sn":}]
 * }
 */
public class SmsReportPushJSONThread extends ReportPushThread {
	/**
	 * 状态回执
	 */
	private static Logger logger = LoggerFactory.getLogger(SmsReportPushJSONThread.class);

	/**
	 * Own sp reference, read by every method in this class.
	 */
	private SpInfo sp;
	// 状态回执推送间隔
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000); // 推送间隔

	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	/**
	 * 每次取500条，如果sp有配置推送上限，取sp配置的推送上限
	 */
	private int returnSize = SystemMessage.getInteger("return_size", 500); 


	public SmsReportPushJSONThread(SpInfo sp) {
		// Example: push limit 200 gives batches of 200; 0, a negative number or non-integer text
		// keeps the configured return_size, 500 if unset.
		if (sp != null && StringUtils.isNotBlank(sp.getPushLimit())) {
			try {
				int pushLimit = Integer.parseInt(sp.getPushLimit());
				if (pushLimit > 0) {
					this.returnSize = pushLimit;
				}
			} catch (NumberFormatException e) {
				logger.error("Invalid push limit: " + sp.getPushLimit(), e);
			}
		}
		this.sp = sp;
	}
	
	@Override
	public void run() {

		// Rechecked each round; exceptions from process and interrupts during the pause are
		// printed and the loop continues.
		while (!stop && isPushReport()) {
			try {
				process();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(loop_report_time);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

	}

	/**
	 * Example with returnSize 500: fetches of 500, 500 and 120 make three posts in one round. size
	 * counts converted records, so a full fetch with one skipped record counts 499 and ends the
	 * loop after one post.
	 */
	public void process() {
		String spId = sp.getId();
		Map<String, Object> map = findJSONReport(spId, sp.getChannel_callmdn());
		int size = Integer.valueOf((String) map.get("size"));
		// 如果还有，继续推; a batch that is not accepted ends the round until after the pause
		while (!stop && size > 0 && size == returnSize) {
			if (!"0".equals(recvs(map, "utf-8"))) {
				return;
			}
			map = findJSONReport(spId, sp.getChannel_callmdn());
			size = Integer.valueOf((String) map.get("size"));
		}
		// The last, partial batch is sent once; its result is not checked because the round ends
		// anyway.
		if (size > 0) {
			recvs(map, "utf-8");
		}
	}
	
	/**
	 * @param spId
	 * @param channelCallmdn 回执返回主叫 1：返回
	 * @return Map<String,Object>
	 */
	public Map<String, Object> findJSONReport(String spId, String channelCallmdn) {
		// size is set unless the fetch throws; when anything was fetched the map also holds
		// reports (JSONArray), ids (comma-terminated, as a1,a2,) and the succ/fail tallies.
		Map<String, Object> map = new HashMap<>();
		try {
			long begintime = System.currentTimeMillis();
			logger.info("findReport sp:" + spId);
			// Reads at most returnSize documents for this sp.
			List<DBObject> list = SmsReportDAO.getReportsLimit(spId, returnSize);
			long end = System.currentTimeMillis();

			int n = 0;
			if (list != null && list.size() > 0) {
				logger.info(spId + ",report size:" + list.size() 
						+ "(" + (end - begintime) + "ms)");
				//id+","
				StringBuffer ids = new StringBuffer();
				StringBuffer skipped = new StringBuffer();
				JSONArray array = new JSONArray();
				for (int i = 0; i < list.size(); i++) {
					DBObject obj = list.get(i);
					JSONObject subjson = new JSONObject();
					try {
						String id = obj.get("_id").toString();
						// 手机号mobile
						String mdn = (String) obj.get("MDN");
						// 发送结果
						String result = (String) obj.get("RESULT");
						// spid,消息任务标识 taskid
						String taskid = (String) obj.get("TASKID");

						// 主叫号码
						String callmdn = (String) obj.get("CALLMDN");
						// 发送结果描述
						String desc = (String) obj.get("DESC");

						// 状态报告返回时间report_time
						String arrive_time = (String) obj.get("ARRIVE_TIME");
						// 调用sp接口的时间time
						String sendtime = (String) obj.get("SENDTIME");

						// 短信条数num
						String num = (String) obj.get("NUM");
						
						subjson.put("mobile", mdn);
						subjson.put("result", result);
						subjson.put("taskid", taskid);
						subjson.put("stat", desc);
						// The caller number is included only when the channel flag is exactly 1.
						if (channelCallmdn != null && "1".equals(channelCallmdn)) {
							subjson.put("callmdn", callmdn);
						}
						String parsePatterns[] = { "yyyyMMddHHmmss" };
						// Both times must be 14-digit yyyyMMddHHmmss values and are resent as
						// yyyy-MM-dd HH:mm:ss. An unparsable or null value skips the whole record,
						// which is moved to api_sms_arrive_again so that it does not block the rest.
						subjson.put("sendtime", fdf.format(DateUtils.parseDate(sendtime, parsePatterns)));
						subjson.put("report_time", fdf.format(DateUtils.parseDate(arrive_time, parsePatterns)));
						subjson.put("num", num);
						// SN为空时传空字符串
						if (obj.get("SN") != null
								&& !"".equals(obj.get("SN"))) {
							String sn = (String) obj.get("SN");
							subjson.put("sn", sn);
						}else{
							subjson.put("sn", "");
						}
						array.add(subjson);
						// Only ids of converted records are listed, so only those can be deleted
						// after an accepted post.
						ids.append(id+ ",");
						
						n++;
					} catch (Exception e) {
						e.printStackTrace();
						skipped.append(obj.get("_id") + ",");
					}
				}
				// Called once per non-empty fetch with the comma-terminated skipped ids, which is
				// an empty string when every record converted.
				SmsReportDAO.insertBatchReportFail("api_sms_arrive_again", skipped.toString());
				map.put("reports", array);
				map.put("ids", ids.toString());
				// Tallies span the whole fetched list, skipped records included.
				map.putAll(getStutas(list));
			}
			map.put("size", String.valueOf(n));
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
		}
		return map;
	}

	/**
	 * Wraps a payload in a single reports form field; recvs in this class posts a JSON object
	 * instead.
	 */
	public Map<String, String> createRequestmap(String reports) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			// 构建参数
			param_map.put("reports", reports);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	/**
	 * Returns 0 only when the reply was accepted and the delete did not throw. A post that throws
	 * is logged with the whole map and returns 1, with nothing deleted.
	 */
	public String recvs(Map<String, Object> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			JSONArray reports = (JSONArray) reports_map.get("reports");
			String ids = (String) reports_map.get("ids");
			try {
				// A map without a payload sends nothing and returns 1.
				if (reports != null) {
					String url = sp.getReportUrl();
					JSONObject json = new JSONObject();
					json.put("reports", reports);
					String resp = HttpClientUtil.post(url, json, charset);
					result = processResponses(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info("sp:" + sp.getId() + ",reports:" + reports + ",url:" + url + ",resp:" + resp + " ("
							+ duration + "ms)");
				}
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				logger.error("sp:" + sp.getId() + ",param_map:" + reports_map + ",url:" + sp.getReportUrl() + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}
			logger.info("本次推送，sp:" + sp.getId() 
							+ ",faill:" + reports_map.get("fail") 
							+ ",succ:" + reports_map.get("succ") 
							+ ",\t推送结果（0：成功）:" + result);

		}
		return result;
	}

	/**
	 * Example: {"Result":0} lowercases to {"result":0} and is accepted. If the JSON parse throws,
	 * the error is logged and 1 is returned.
	 */
	public String processResponses(String resp, String ids) {
		String result = "1";
		try {
			if (resp != null && !"".equals(resp)) {
				// A non-empty response counts as accepted, case-insensitively, if it contains
				// succ or success (not unsucc), or has a result field of 0, or equals 1, 0 or
				// received. Only then are the listed ids deleted. Otherwise "1" is returned and
				// nothing is deleted.
				if (resp.toLowerCase().replace("unsucc", "").contains("succ")
						|| resp.toLowerCase().replace("unsucc", "").contains("success")
						|| resp.toLowerCase().equals("1")
						|| (resp.toLowerCase().contains("result") && "0".equals(JSONObject.parseObject(resp.toLowerCase()).getString("result")))
						|| resp.toLowerCase().equals("0")
						|| resp.toLowerCase().equals("received")) {
					logger.info("deleteReportMongo:" + ids);
					// If the delete throws, result stays 1.
					SmsReportDAO.deleteReportMongo(ids);
					
					result = "0";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp + "_" + e.getMessage(), e);
		}

		return result;
	}
	
	/**
	 * Deletes the given ids with deleteReports whatever the reply says and returns 0 unless that
	 * call throws; resp appears only in the error log.
	 */
	public String processResponse(String resp, String ids) {
		String result = "1";
		try {
			SmsReportDAO.deleteReports(ids);
			result = "0";
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp + "_" + e.getMessage(), e);
		}

		return result;
	}

	public void close() {
		// run sees the volatile flag only at the top of its loop.
		stop = true;
	}
	
	/**
	 * A null or empty report URL stops run before any round.
	 */
	public boolean isPushReport() {
		return sp.getReportUrl()!=null&&!"".equals(sp.getReportUrl());
	}
	
	public SpInfo getSp() {
		return sp;
	}

	public void setSp(SpInfo sp) {
		this.sp = sp;
	}
	
}
