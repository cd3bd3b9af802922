/*
 * Polls one SP's undelivered status reports, converts them to a JSON array, posts it to the SP's
 * report URL and deletes the pushed reports on success. run calls process until close sets stop or
 * the report URL is empty. process calls findReport, which builds a map of reports, ids, size and
 * the entries from getStutas; recvs then posts the array and processResponses performs the delete.
 * The ids list carries only records that converted without error, so those that failed are not
 * deleted.
 */
package cn.com.talrolor.push.zhongan;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.AESUtil;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZhongAnSmsReportPushJsonThread extends ReportPushThread {
	private static Logger logger = LoggerFactory.getLogger(ZhongAnSmsReportPushJsonThread.class);
	private SpInfo sp;
	/**
	 * Pause between polling rounds in milliseconds, default 2000.
	 */
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000);
	/**
	 * Key argument for AESUtil.aesEncode when encrypting each mobile number.
	 */
	private static String encodeRules = SystemMessage.getString("encodeRules", "YOUR_AES_KEY");
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");
	private int returnSize = 200;

	public ZhongAnSmsReportPushJsonThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		while ((!stop) && this.isPushReport()) {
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
		Map<String, Object> map = findReport(spId);
		// findReport sets size on every normal path; if it threw before that, size is absent,
		// parsing null throws, and run's catch ends the round.
		int size = Integer.valueOf((String) map.get("size"));
		if (size > 0) {
			recvs(map, "utf-8");
		}
	}

	/**
	 * 查询网关未推送的状态报告
	 * 
	 * @return
	 */
	public Map<String, Object> findReport(String spId) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			long begintime = System.currentTimeMillis();
			JSONArray array = new JSONArray();
			logger.info("findReport sp:" + spId);
			List<DBObject> list = SmsReportDAO.getReportsLimit(spId, returnSize);
			long end = System.currentTimeMillis();
			// Counts only records that converted without error, so size can be below list.size().
			int n = 0;
			if (list != null && list.size() > 0) {
				logger.info(spId + ",report size:" + list.size() + "(" + (end - begintime) + "ms)");
				StringBuffer ids = new StringBuffer();
				for (int i = 0; i < list.size(); i++) {
					DBObject obj = list.get(i);
					try {
						JSONObject object = new JSONObject();
						String id = obj.get("_id").toString();
						String mdn = (String) obj.get("MDN");
						String result = (String)obj.get("RESULT");
						String taskid = (String) obj.get("TASKID");
						String desc = (String) obj.get("DESC");
						String arrive_time = (String) obj.get("ARRIVE_TIME");
						
						object.put("msgId", taskid);
						object.put("status", result);
						// ARRIVE_TIME must be in yyyyMMddHHmmss; it is rewritten as yyyy-MM-dd
						// HH:mm:ss, and a value that fails to parse drops the record through the
						// catch below.
						String reportTime = DateFormatUtils.format(DateUtils.parseDate(arrive_time, new String[] {"yyyyMMddHHmmss"}), "yyyy-MM-dd HH:mm:ss");
						object.put("reportTime", reportTime);
						object.put("mobile", AESUtil.aesEncode(encodeRules, mdn));
						object.put("msg", desc);
						array.add(object);
						// Each id gets a trailing comma, and the last one is stripped after the
						// loop, e.g. "a,b," becomes "a,b".
						ids.append(id + ",");
						n++;
					} catch (Exception e) {
						logger.error("查询sql失败：" + e.getMessage(), e);
					}
				}
				map.put("reports", array.toString());
				if (ids != null && ids.toString().endsWith(",")) {
					String str = ids.toString().substring(0, ids.toString().length() - 1);
					map.put("ids", str);
				}
				// getStutas receives the whole fetched list, including records skipped above;
				// recvs logs its fail and succ entries.
				map.putAll(getStutas(list));
			}
			map.put("size", String.valueOf(n));
		} catch (Exception e) {
			logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
		}
		return map;
	}

	/**
	 * 推送状态报告
	 * 
	 * @param reports_map
	 * @param charset
	 * @return
	 */
	public String recvs(Map<String, Object> reports_map, String charset) {
		String result = "1";// 0 发送成功 1发送失败
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			// String.valueOf turns an absent entry into the text "null" rather than a null
			// reference.
			String reports = String.valueOf(reports_map.get("reports"));
			String ids = String.valueOf(reports_map.get("ids"));
			try {
				if (reports != null) {
					String url = sp.getReportUrl();
					String resp = HttpClientUtil.post(url, reports, charset);
					result=processResponses(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info(Thread.currentThread().getName() + ":param_map:" + reports + ",resp:" + resp + " (" + duration + "ms)");
				}
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				logger.error(Thread.currentThread().getName() + ":param_map:" + reports + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			logger.info("本次推送，sp:" + sp.getId() + ",faill:" + reports_map.get("fail") + ",succ:" + reports_map.get("succ") + ",\t推送结果（0：成功）:"
					+ result);
		}
		return result;
	}

	public String processResponses(String resp, String ids) {
		String result = "1";
		try {
			// Only a body equal to ok, ignoring case, triggers the delete and a "0" result;
			// anything else deletes nothing and returns "1".
			if (resp != null && !"".equals(resp) && "ok".equals(resp.toLowerCase())) {
				logger.info("deleteReportMongo:"+ids);
				SmsReportDAO.deleteReportMongo(ids);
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
		// run checks stop before each round, so the thread ends after its current round and sleep.
		this.stop = true;
	}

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
