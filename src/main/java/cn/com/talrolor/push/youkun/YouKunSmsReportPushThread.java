/*
 * Drains one sp's delivery reports from MongoDB and pushes them as JSON to the sp's report URL,
 * deleting the pushed documents only after the receiver answers exactly "1". run repeats process,
 * then sleeps, until close() is called or the sp has no report URL. process calls findReport
 * repeatedly while each batch is full. findReport flattens each document into a
 * "sn,arrive_time,mdn,result,desc;" record. recvs converts that text back with createRequestmap,
 * posts it once, and files the text under a per-day directory for the sp. The record text is the
 * only link between findReport and createRequestmap, so its field order and separators must change
 * in both together.
 */
package cn.com.talrolor.push.youkun;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.AESUtil;
import cn.com.talrolor.push.util.FileIntervalWriter;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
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

public class YouKunSmsReportPushThread extends ReportPushThread {

	private static Logger logger = LoggerFactory
			.getLogger(YouKunSmsReportPushThread.class);

	private static String apiKey = SystemMessage.getString("youkunApiKey");

	private SpInfo sp;

	private static int loop_report_time = SystemMessage.getInteger(
			"loop_report_time", 2000);

	/**
	 * FastDateFormat is thread-safe, so one static instance formats the day directory name for
	 * every thread.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * Also the full-batch threshold process() uses to decide whether more reports are waiting.
	 */
	private int returnSize = 2000;

	private static String report_succ_path = SystemMessage
			.getString("report_succ_path");

	private static String report_fail_path = SystemMessage
			.getString("report_fail_path");
	// 每个线程一个写入文件类
	private FileIntervalWriter succ_writer = new FileIntervalWriter(
			report_succ_path, "report_succ_");
	private FileIntervalWriter fail_writer = new FileIntervalWriter(
			report_fail_path, "report_fail_");

	public YouKunSmsReportPushThread(SpInfo sp) {
		super();
		this.sp = sp;
	}

	@Override
	public void run() {
		// Checked again each round, so close() or clearing the report URL takes effect only after
		// the current process() and sleep.
		while (!stop && isPushReport()) {
			try {
				process();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(loop_report_time);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
	public void process() {
		String spId = sp.getId();
		Map<String, Object> map = findReport(spId);
		int size = Integer.valueOf((String)map.get("size"));
		// A full batch means more may be waiting, so fetching repeats until a short batch comes
		// back. If findReport failed before setting "size", Integer.valueOf throws here and run()
		// prints it. A batch that is not accepted ends the round until after the pause.
		while(!stop&&size>0&&size == returnSize){
			if(!"0".equals(recvs(map, "utf-8"))){
				return;
			}
			map = findReport(spId);
			size = Integer.valueOf((String)map.get("size"));
		}
		// The last, short batch is posted once; its result is not checked.
		if (size > 0) {
			recvs(map, "utf-8");
		}
	}

	/**
	 * Fills "reports" (record text), "list" (appended documents) and "size" (count appended, not
	 * fetched). Example: 2000 fetched with one non-String field gives size 1999, so process()
	 * treats it as the last batch of the round.
	 */
	public Map<String, Object> findReport(String spId) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			long begintime = System.currentTimeMillis();
			StringBuffer buff = new StringBuffer();
			logger.info("findReport sp:" + spId);
			// size>0说明有数据
			List<DBObject> list = SmsReportDAO.getReportsLimit(spId,
					returnSize);
			long end = System.currentTimeMillis();
			int n = 0;
			if (list != null && list.size() > 0) {
				logger.info(spId + ",report size:" + list.size() + "("
						+ (end - begintime) + "ms)");
				List<DBObject> sent = new ArrayList<DBObject>();
				for (int i = 0; i < list.size(); i++) {
					DBObject obj = list.get(i);
					try {
						// All casts run before anything is appended, so a document that fails a
						// cast adds no partial record.
						String mdn = (String) obj.get("MDN");
						String result = (String) obj.get("RESULT");// 状态
						String taskid = (String) obj.get("TASKID");
						String sn = (String) obj.get("SN");// 批次号
						String desc = (String) obj.get("DESC");
						String arrive_time = (String) obj.get("ARRIVE_TIME");
						// 状态报告格式：短信批次号,日期时间,手机号码,状态,状态描述;
						if (sn != null && !sn.isEmpty()) {
							buff.append(sn);
						} else {
							buff.append(taskid);
						}
						buff.append(",");
						buff.append(arrive_time);
						buff.append(",");
						buff.append(mdn);
						buff.append(",");
						buff.append(result);
						buff.append(",");
						buff.append(desc);
						buff.append(";");
						n = n + 1;
						sent.add(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				map.put("reports", buff.toString());
				// only the rows appended are deleted after an accepted push
				map.put("list", sent);
				// Entries from getStutas cover every fetched document, including skipped ones;
				// recvs later logs the map's "fail" and "succ" values.
				map.putAll(getStutas(list));
			}
			// Set even when nothing was fetched, so an empty round reports "0".
			map.put("size", String.valueOf(n));
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("findReport sp:" + spId + "_" + ex.getMessage(), ex);
		}
		return map;
	}
	


	/**
	 * Fields are read by position: 0 msgId, 1 receiveTime, 2 mobile (encrypted to pid), 3 result,
	 * 4 desc. Example: "S1,T,M,0,X" gives gwState "DELIVRD", while "S1,T,M,2,X" gives gwState "X";
	 * gwDesc is "X" in both.
	 */
	public JSONObject createRequestmap(String reports) {
		JSONObject param_map = new JSONObject();
		try {
			String[] reportSplit = reports.split(";");
			JSONArray repList = new JSONArray();
			for (String report : reportSplit) {
				// Skips empty pieces, such as the single "" produced when the batch text is empty.
				if(report==null||report.length()<=0){
					continue;
				}
				// An empty desc is kept as an empty fifth field.
				String[] res = report.split(",", -1);
				JSONObject repObj = new JSONObject();
				String pid = AESUtil.encry(res[2], apiKey);
				logger.info(res[2]+":"+pid);
				repObj.put("msgId", res[0]);
				repObj.put("pid", pid);
				repObj.put("receiveTime", res[1]);
				if("0".equals(res[3])){
					repObj.put("gwState", "DELIVRD");
				}else{
					repObj.put("gwState", res[4]);
				}
				repObj.put("gwDesc", res[4]);
				repList.add(repObj);
			}
			// On a conversion error, neither "ex" nor "data" is set, and the map is still returned
			// to recvs.
			param_map.put("ex", "");
			param_map.put("data", repList);
		} catch (Exception e) {
			logger.error(Thread.currentThread().getName() + ":" + "param_map:"
					+ param_map + ",resp:" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * Posts once, with no retry. The text is written to the success directory as soon as the post
	 * returns, before the body is checked. The failure directory is used only when the post or
	 * that write throws. Both directories are <path>/<yyyyMMdd>/<spId>.
	 */
	public String recvs(Map<String, Object> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String reports = (String) reports_map.get("reports");
			List<DBObject> ids = (List<DBObject>) reports_map.get("list");
			JSONObject param_map = createRequestmap(reports);
			String resp = "";
			// Computed once before posting, so both branches use the same day's directory.
			String today = fdf.format(new Date());
			try {
				if (param_map != null) {
					String url = sp.getReportUrl();
					resp = HttpClientUtil.post(url, param_map, charset);
					String destDir = report_succ_path + File.separator + today
							+ File.separator + sp.getId();
					// Set on every batch so the per-thread writer follows day changes.
					succ_writer.setDestDir(destDir);
					succ_writer.writeRecord(reports);
					result = processResponses(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info(Thread.currentThread().getName() + ":"
							+ "param_map:" + param_map + ",resp:" + resp + " ("
							+ duration + "ms)");
				}
			} catch (Exception e) {
				String destDir = report_fail_path + File.separator + today
						+ File.separator + sp.getId();
				fail_writer.setDestDir(destDir);
				fail_writer.writeRecord(reports);
				long duration = System.currentTimeMillis() - begin;
				logger.error(Thread.currentThread().getName() + ":"
						+ "param_map:" + param_map + ",resp:" + e.getMessage()
						+ " (" + duration + "ms)", e);
			}

			// Result "0" means this batch was accepted and deleted.
			logger.info("本次推送，sp:" + sp.getId() + ",faill:"
					+ reports_map.get("fail") + ",succ:"
					+ reports_map.get("succ") + ",\t推送结果（0：成功）:" + result);
		}
		return result;
	}

	/**
	 * Only body "1" deletes the appended documents. If the delete throws, the result stays "1",
	 * which stops process() from draining further this round.
	 */
	public String processResponses(String resp, List<DBObject> ids) {
		String result = "1";
		if ("1".equals(resp)) {// 成功
			try {
				SmsReportDAO.deleteReportMongo(ids);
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
	public boolean isPushReport() {
		// A null or empty report URL turns pushing off for this sp.
		return (sp.getReportUrl() != null && !"".equals(sp.getReportUrl()));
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
