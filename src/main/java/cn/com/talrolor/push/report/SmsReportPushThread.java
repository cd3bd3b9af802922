/*
 * Runs a background loop that, for one sp, fetches up to 2000 pending status reports and joins
 * them into semicolon-separated text. It posts that text as the reports form field to the sp's
 * report URL and deletes the fetched documents once the reply reads as accepted. run calls process
 * each round and pauses; process keeps fetching while batches come back full and ends the round
 * when a post is not accepted. findReport builds the text and keeps the fetched documents for
 * processResponses. recvs posts the text and waits three extra seconds when the post throws.
 */
package cn.com.talrolor.push.report;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.util.FileIntervalWriter;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsReportPushThread extends ReportPushThread {
	/**
	 * 状态回执
	 */
	private static Logger logger = LoggerFactory.getLogger(SmsReportPushThread.class);

	/**
	 * Own sp reference, read by every method in this class.
	 */
	private SpInfo sp;
	// 状态回执推送间隔
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000); // 推送间隔

	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * 每次取2000条
	 */
	private int returnSize = 2000;
	
	private static String report_succ_path = SystemMessage.getString("report_succ_path");
	private static String report_fail_path = SystemMessage.getString("report_fail_path");
	//以文件的方式记录推送的信息
	private FileIntervalWriter succ_writer = new FileIntervalWriter(report_succ_path, "report_succ_");

	private FileIntervalWriter fail_writer = new FileIntervalWriter(report_fail_path, "report_fail_");


	public SmsReportPushThread(SpInfo sp) {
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

	public void process() {
		String spId = sp.getId();
		Map<String, Object> map = findReport(spId, sp.getChannel_callmdn());
		// size counts records placed in the text; a fetch of 2000 with one comma-containing taskid
		// counts 1999 and is treated as the last batch.
		int size = Integer.valueOf((String) map.get("size"));
		// 如果还有，继续推; a batch that is not accepted ends the round until after the pause
		while (!stop && size > 0 && size == returnSize) {
			if (!"0".equals(recvs(map, "utf-8"))) {
				return;
			}
			map = findReport(spId, sp.getChannel_callmdn());
			size = Integer.valueOf((String) map.get("size"));
		}
		if (size > 0) {
			recvs(map, "utf-8");
		}
	}
	
	/**
	 * Record format: taskid,mdn,result,desc,sn,arrive_time, then ,callmdn when enabled, ending
	 * with ;. Example with empty SN and no caller column: T1,M1,0,D1,,A1; Null fields appear as
	 * the text null.
	 */
	public Map<String, Object> findReport(String spId, String channelCallmdn) {
		Map<String, Object> map = new HashMap<>();
		try {
			long begintime = System.currentTimeMillis();
			StringBuffer buff = new StringBuffer();
			logger.info("findReport sp:" + spId);
			List<DBObject> list =  SmsReportDAO.getReportsLimit(spId, returnSize);
			long end = System.currentTimeMillis();

			int n = 0;
			if (list != null && list.size() > 0) {
				logger.info(spId + ",report size:" + list.size() 
						+ "(" + (end - begintime) + "ms)");
				
				//id+","
				StringBuffer ids = new StringBuffer();
				for (int i = 0; i < list.size(); i++) {
					DBObject obj = list.get(i);
					try {
						String id = obj.get("_id").toString();
						// 手机号mobile
						String mdn = (String) obj.get("MDN");
						// 发送结果
						String result = (String) obj.get("RESULT");
						// spid,消息任务标识 taskid
						String taskid = (String) obj.get("TASKID");
						// taskid含有逗号分隔符的回执不推送
						if(taskid != null && taskid.contains(",")){
							// The skipped document stays in list, which is what processResponses
							// passes to deleteReportMongo.
							continue;
						}
						// 发送结果描述
						String desc = (String) obj.get("DESC");

						String callmdn = (String) obj.get("CALLMDN");

						// 状态报告返回时间
						String arrive_time = (String) obj.get("ARRIVE_TIME");

						buff.append(taskid);
						buff.append(",");
						buff.append(mdn);
						buff.append(",");
						buff.append(result);
						buff.append(",");
						buff.append(desc);
						// SN为空时传空值
						if (obj.get("SN") != null
								&& !"".equals(obj.get("SN"))) {
							String sn = (String) obj.get("SN");
							buff.append(",");
							buff.append(sn);
						}else{
							buff.append(",");
						}
						buff.append(",");
						buff.append(arrive_time);
						
						// The caller column is added only when channelCallmdn is set and is not 1;
						// null omits it. A missing caller number becomes an empty column.
						if (channelCallmdn != null && !"1".equals(channelCallmdn)) {
							buff.append(",");
							buff.append(callmdn == null ? "" : callmdn);
						}
						
						buff.append(";");
						ids.append(id+ ",");
						
						n++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Tallies span the whole fetched list, skipped records included.
				map.putAll(getStutas(list));
				map.put("reports", buff.toString());
				// The whole fetched list, including records skipped for a comma taskid or an
				// exception, is what gets passed to deleteReportMongo on acceptance.
				map.put("list", list);
			}
			map.put("size", String.valueOf(n));
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
		}
		return map;
	}

	public Map<String, String> createRequestmap(String reports) {
		Map<String, String> param_map = new HashMap<>();
		try {
			// 构建参数
			param_map.put("reports", reports);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	/**
	 * Returns 0 only if processResponses accepted the reply, otherwise 1.
	 */
	public String recvs(Map<String, Object> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String reports = (String) reports_map.get("reports");
			List<DBObject> ids = (List<DBObject>) reports_map.get("list");
			Map<String, String> param_map = createRequestmap(reports);
			try {
				if (param_map != null) {
					String url = sp.getReportUrl();
					String resp = HttpClientUtil.post(url, param_map, charset);
					result = processResponses(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info("sp:" + sp.getId() + ",param_map:" + param_map + "url:" + url + ",resp:" + resp + " ("
							+ duration + "ms)");
				}
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				logger.error("sp:" + sp.getId() + ",param_map:" + param_map + ",url:" + sp.getReportUrl() + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)", e);
				// Adds three seconds on top of run's pause; an interrupt here is printed and the
				// method returns normally.
				try {
					// 推送失败后暂停3秒
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			logger.info("本次推送，sp:" + sp.getId() 
							+ ",faill:" + reports_map.get("fail") 
							+ ",succ:" + reports_map.get("succ") 
							+ ",\t推送结果（0：成功）:" + result);

		}
		return result;
	}

	/**
	 * Example: Send Success is accepted, and {"result":1} is parsed and rejected. If parsing or
	 * the delete throws, the error is logged and 1 is returned.
	 */
	public String processResponses(String resp, List<DBObject> ids) {
		String result = "1";
		try {
			if (resp != null && !"".equals(resp)) {
				// A non-empty response counts as accepted, case-insensitively, if it contains
				// succ or success (not unsucc) or 成功, or has a result field of 0, or equals 1, 0
				// or received. Any other response returns "1" and deletes nothing.
				if (resp.toLowerCase().replace("unsucc", "").contains("succ")
						|| resp.toLowerCase().replace("unsucc", "").contains("success")
						|| resp.toLowerCase().equals("1")
						|| (resp.toLowerCase().contains("result") && "0".equals(JSONObject.parseObject(resp.toLowerCase()).getString("result")))
						|| resp.toLowerCase().contains("成功")
						|| resp.toLowerCase().equals("0")
						|| resp.toLowerCase().equals("received")) {
					SmsReportDAO.deleteReportMongo(ids);
					result = "0";
				}
			}
		} catch (Exception e) {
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
