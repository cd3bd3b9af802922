/*
 * Runs a background loop that, for one sp, reads pending batch-API status reports and sends them
 * in a single HTTP form post to the sp's report URL. It then marks the sent documents once the
 * reply reads as accepted. run calls process once per round and then pauses. process calls
 * findReport, which builds either a semicolon-separated text payload or a JSON payload, and then
 * recvs, which posts it, records it under a dated success or failure directory and passes the
 * reply to processResponses. The loop ends when close sets stop or the sp has no report URL.
 */
package cn.com.talrolor.push.report;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.util.FileIntervalWriter;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchApiReportPushThread extends ReportPushThread{
	/**
	 * 状态回执
	 */
	private static Logger logger = LoggerFactory.getLogger(BatchApiReportPushThread.class);
	/**
	 * Own sp reference, read by every method in this class; the constructor and setSp set it, and
	 * the base class's sp field is not set here.
	 */
	private SpInfo sp;
	/**
	 * Pause in milliseconds after each round, from config key loop_report_time, 2000 if unset;
	 * shared by all instances.
	 */
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000); //推送间隔
	/**
	 * Formats today's date as yyyyMMdd to name the per-day directory.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");
	private int returnSize = 1000; //每次取1000条
	
	/**
	 * Roots under which recvs builds root/yyyyMMdd/spId directories for payloads whose post
	 * returned or threw.
	 */
	private static String report_succ_path = SystemMessage.getString("report_succ_path");
	private static String report_fail_path = SystemMessage.getString("report_fail_path");
	//以文件的方式记录推送的信息
	private FileIntervalWriter succ_writer = new FileIntervalWriter(report_succ_path, "report_succ_");

	private FileIntervalWriter fail_writer = new FileIntervalWriter(report_fail_path, "report_fail_");
	
	public BatchApiReportPushThread(SpInfo sp) {
		this.sp = sp;
	}

	public void run() {

		// Both conditions are rechecked each round, so clearing the report URL or calling close
		// ends the loop; an exception from process is printed and the next round still runs.
		while (!stop && isPushReport()) {
			try {
				process();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// An interrupt during the pause is caught and the loop goes on, so only stop or an
				// empty URL ends the thread.
				Thread.sleep(loop_report_time);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

	}

	/**
	 * Makes at most one post per round: there is no refetch loop here.
	 */
	public void process() {
		String spId = sp.getId();
		// Fixed-length text is chosen only when getFixedLength is exactly the string 1; null or
		// any other value gives JSON.
		Map<String, Object> map = findReport(spId, sp.getFixedLength() != null
				&& sp.getFixedLength().equals("1"));
		// size is the count of records put in the payload; if findReport failed before storing it,
		// this parse throws and run prints the exception.
		int size = Integer.valueOf((String) map.get("size"));
		if (size > 0) {
			recvs(map, "utf-8");
		} 
	}

	
	/**
	 * Returns a map with size (records built, as a string) and, when anything was fetched,
	 * reports, list and the succ/fail tallies. Example in fixed-length mode with two documents:
	 * T1,M1,0,D1,S1,A1;T2,M2,5,D2,S2,A2; with size 2.
	 */
	public Map<String, Object> findReport(String spId, boolean fixedLength) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			StringBuffer buff = new StringBuffer();
			logger.info("findReport sp:" + spId);
			List<DBObject> list = SmsReportDAO.getBatchApiSmsReports(spId);
			int n = 0;
			List<Map<String, String>> reportList = new ArrayList<Map<String, String>>();
			List<DBObject> sent = new ArrayList<DBObject>();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					DBObject obj = list.get(i);
					try {
						Map<String, String> report = new HashMap<String, String>();

						String mdn = (String) obj.get("MDN");
						String result = (String) obj.get("RESULT");
						String taskid = (String) obj.get("TASKID");
						String sn = (String) obj.get("SN");
						// A missing or empty SN is looked up by sp and task id; if that lookup
						// throws, the record is skipped.
						if(sn == null || "".equals(sn)) {
							sn = SmsReportDAO.fetchPch(spId, taskid);
						}
						String desc = (String) obj.get("DESC");
						String arrive_time = (String) obj.get("ARRIVE_TIME");
						// A null field is appended as the text null, which is how
						// StringBuffer.append(String) writes null.
						if (fixedLength) {
							// TASKID+","+MDN+","+RESULT+","+DESC(状态码)+","+SN+","+ARRIVE_TIME
							// ";"
							buff.append(taskid);
							buff.append(",");
							buff.append(mdn);
							buff.append(",");
							buff.append(result);
							buff.append(",");
							buff.append(desc);
							buff.append(",");
							buff.append(sn);
							buff.append(",");
							buff.append(arrive_time);
							buff.append(";");
						} else {
							report.put("taskId", taskid);
							report.put("mdn", mdn);
							report.put("result", result);
							report.put("desc", desc);
							report.put("sn", sn);
							report.put("arrive_time", arrive_time);
							reportList.add(report);
						}
						// n and sent grow only for records that got through without an exception,
						// so a skipped document is neither sent nor marked.
						n++;
						sent.add(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (fixedLength) {
					map.put("reports", buff.toString());
				} else {
					// JSON shape:
					// {"data":[{taskId,mdn,result,desc,sn,arrive_time},...],"dataSize":n}.
					Map<Object, Object> result = new HashMap<Object, Object>();
					result.put("data", reportList);
					result.put("dataSize", n);
					map.put("reports", JSONObject.toJSONString(result));
				}
				// Tallies cover every fetched document, skipped ones included, so succ plus fail
				// can exceed size.
				map.putAll(getStutas(list));
				// Only the documents that went into the post are marked after it.
				map.put("list", sent);
			}
			// Stored even when nothing was fetched, so an empty round yields a map holding only
			// size 0.
			map.put("size", String.valueOf(n));
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("findReport sp:" + spId + "_" + e.getMessage(),e);
		}
		return map;
	}

	/**
	 * Form fields for the post: receiver and password from the sp plus the payload under reports.
	 */
	public Map<String, String> createRequestmap(String reports) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			// 构建参数
			param_map.put("receiver", sp.getPush_receiver());
			param_map.put("password", sp.getPush_pswd());
			param_map.put("reports", reports);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	/**
	 * Returns 0 only when processResponses accepted the reply, else 1. The payload goes to the
	 * success directory as soon as the post returns, before the reply is judged; if the post or
	 * that write throws, it goes to the failure directory instead.
	 */
	public String recvs(Map<String, Object> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String reports = (String) reports_map.get("reports");
			List<DBObject> ids = (List<DBObject>) reports_map.get("list");
			Map<String, String> param_map = createRequestmap(reports);
			String today = fdf.format(new Date());
			try {
				if (param_map != null) {
					String url = sp.getReportUrl();
					String resp = HttpClientUtil.post(url, param_map, charset);
					// 往文件中写东西
					String destDir = report_succ_path + File.separator + today + File.separator + sp.getId();
					succ_writer.setDestDir(destDir);
					succ_writer.writeRecord(reports);
					// 处理推送结果
					result = processResponses(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info(Thread.currentThread().getName() 
								+ ":reports:" + reports 
								+ ",resp:" + resp 
								+ " (" + duration + "ms)");
				}
			} catch (Exception e) {
				String destDir = report_fail_path + File.separator + today + File.separator + sp.getId();
				fail_writer.setDestDir(destDir);
				fail_writer.writeRecord(reports);
				long duration = System.currentTimeMillis() - begin;
				logger.error(Thread.currentThread().getName() + ":reports:" + reports + ",resp:" + e.getMessage()+ " (" + duration + "ms)",e);
			}
			// fail or succ prints null when getStutas found no record of that kind.
			logger.info("本次推送，sp:" + sp.getId()+ ",faill:" + reports_map.get("fail") + ",succ:"+ reports_map.get("succ") + ",\t推送结果（0：成功）:" + result);

		}
		return result;
	}

	public String processResponses(String resp, List<DBObject> ids) {
		// The documents are marked only when the response accepts them: it contains succ (not
		// unsucc, case-insensitively) or 成功, or is 0. "0" is returned only then.
		String result = "1";
		try {
			// Example: Unsuccessful lowercases and loses unsucc, leaving essful, so it is
			// rejected; SUCCESS, 操作成功 or " 0 " is accepted.
			if (resp != null && (resp.toLowerCase().replace("unsucc", "").contains("succ") || resp.contains("成功") || "0".equals(resp.trim()))) {
				logger.info("updateReportMongo:" + ids);
				// If the update throws, the error is logged and 1 is returned.
				SmsReportDAO.updateReportMongo("batch_api_sms_arrive",ids);
				result = "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp + "_" + e.getMessage(),e);
		}
		return result;
	}

	public SpInfo getSp() {
		return sp;
	}

	public void setSp(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void close() {
		stop = true;
	}
	/**
	 * A null or empty report URL stops run before any round.
	 */
	public boolean isPushReport() {
		return sp.getReportUrl()!=null&&!"".equals(sp.getReportUrl());
	}
}
