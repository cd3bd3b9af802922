/*
 * Periodically pulls up to 1000 pending status reports for one SP account from MongoDB and joins
 * them into one text batch. The batch is posted with the account's receiver and password to the
 * account's report URL, and the pushed records are deleted only when the response counts as
 * accepted. run repeats process, then sleeps loop_report_time, until close sets stop or the report
 * URL becomes empty. process calls findReport, which returns a map holding the text under
 * "reports", the included records under "list" and the count under "size", and hands that map to
 * recvs. Each batch text is also written to a daily per-account file, through succ_writer after a
 * response or fail_writer after an exception.
 */
package cn.com.talrolor.push.buyun;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.FileIntervalWriter;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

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

/**
 * 下行状态报告推送线程
 *
 */
public class BuYunSmsReportPushThread extends ReportPushThread {
	private static Logger logger = LoggerFactory.getLogger(BuYunSmsReportPushThread.class);
	// SP账号实体
	private SpInfo sp;
	// 休息时长 毫秒
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000);
	// 格式化时间 ,用于创建文件目录
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");
	// 每次读取返回记录最大数量
	private int returnSize = 1000;
	// 上报成功记录文件写出目录
	private static String report_succ_path = SystemMessage.getString("report_succ_path");
	// 上报失败记录文件写出目录
	private static String report_fail_path = SystemMessage.getString("report_fail_path");
	/**
	 * Both writers are reused across pushes, and their target directory is reset before every
	 * write because the date folder can change between cycles.
	 */
	private FileIntervalWriter succ_writer = new FileIntervalWriter(report_succ_path, "buyun_report_succ_");
	private FileIntervalWriter fail_writer = new FileIntervalWriter(report_fail_path, "buyun_report_fail_");

	/**
	 * 状态报告推送线程 主程序
	 * 
	 * @param sp SP账号实体
	 */
	public BuYunSmsReportPushThread(SpInfo sp) {
		this.sp = sp;
	}

	/**
	 * 启动线程，定时执行推送 判断条件：直到线程被人工停止或 未配置推送地址时，则停止此线程
	 */
	@Override
	public void run() {

		// isPushReport is rechecked each cycle, so a setSp with an account lacking a report URL
		// ends the loop after the current sleep; exceptions from process are printed and the loop
		// goes on.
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

	/**
	 * 具体处理业务
	 */
	public void process() {
		
		//1.从数据库取状态报告
		String spId = sp.getId();
		Map<String,Object> map = findReport(spId);
		// size is a String written by findReport and is "0" when the query found nothing, so no
		// push happens for an empty batch.
		int size = Integer.valueOf((String) map.get("size"));
		if(size>0) {
			recvs(map,"utf-8");
		}
	}

	/**
	 * 从指定表中查询需要推送的状态报告记录，组装推送内容
	 * 
	 * @param spId SP账号
	 * @return 推送内容、记录列表及本批次记录条数(size)
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> findReport(String spId) {

		Map<String, Object> map = new HashMap<String, Object>();
		try {
			long begintime = System.currentTimeMillis();

			StringBuffer buff = new StringBuffer();
			logger.info("findReport sp:"+spId);
			// At most returnSize (1000) records are fetched per cycle.
			List<DBObject> list = SmsReportDAO.getReportsLimit(spId, returnSize);
			long end = System.currentTimeMillis();
			int n = 0;
			if (list != null && list.size() > 0) {
				logger.info(spId + ",report size:" + list.size() + "(" + (end - begintime) + "ms)");
				StringBuffer ids = new StringBuffer();
				List<DBObject> sent = new ArrayList<DBObject>();
				// Each record adds "TASKID,ARRIVE_TIME,MDN,DESC||", e.g. t1, a1, m1, d1 append
				// "t1,a1,m1,d1||". Every read and cast comes before the appends, so a record with
				// a non-String field throws before adding partial text and is skipped and not
				// counted.
				for (int i = 0; i < list.size(); i++) {
					DBObject obj = list.get(i);
					try {
						String id = obj.get("_id").toString();
						String mdn = (String) obj.get("MDN");
						String result = (String) obj.get("RESULT");
						String taskid = (String) obj.get("TASKID");
						String desc = (String) obj.get("DESC");
						String arrive_time = (String) obj.get("ARRIVE_TIME");
						buff.append(taskid);
						buff.append(",");
						buff.append(arrive_time);
						buff.append(",");
						buff.append(mdn);
						buff.append(",");
						buff.append(desc);
						buff.append("||");
						ids.append(id + ",");
						n++;
						sent.add(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				map.put("reports", buff.toString());
				// The records that went into the text are kept so that these same records can be
				// deleted after the push; one whose cast failed stays.
				map.put("list", sent);
				map.putAll(getStutas(list));
			}
			// Written even when nothing was found, so process sees "0"; n counts only records that
			// made it into the text.
			map.put("size", String.valueOf(n));
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
		}
		return map;
	}

	/**
	 * Builds the form fields for the report URL: receiver and pswd from the account, and report
	 * carrying the batch text.
	 */
	public Map<String, String> createRequestmap(String reports) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			param_map.put("receiver", sp.getPush_receiver());
			param_map.put("pswd", sp.getPush_pswd());
			param_map.put("report", reports);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	// 日志中隐藏推送密码
	private Map<String, String> maskParams(Map<String, String> param_map) {
		if (param_map == null) {
			return null;
		}
		// Works on a copy so the masked password only changes the logged text, never the map that
		// was posted.
		Map<String, String> log_map = new HashMap<String, String>(param_map);
		if (log_map.containsKey("pswd")) {
			log_map.put("pswd", "******");
		}
		return log_map;
	}

	/**
	 * 推送参数到对端地址
	 * 
	 * @param reports_map 推送参数(推送内容 对应的id)
	 * @param charset     编码
	 * @return 返回推送结果(0：成功 1:失败)
	 */
	public String recv(Map<String, String> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String reports = reports_map.get("reports");
			// Takes a String-keyed map with the batch text and a comma-separated id string;
			// processResponse deletes those ids without looking at resp, so any response that
			// comes back counts as pushed.
			String ids = reports_map.get("ids");
			Map<String, String> param_map = createRequestmap(reports);
			String today = fdf.format(new Date());// 用于创建文件目录
			try {
				if (param_map != null) {
					String url = sp.getReportUrl();// 进行推送
					// If the post throws, the success file and deletion are skipped, the text goes
					// to the failure file and result stays "1".
					String resp = HttpClientUtil.post(url, param_map, charset);
					// 记录推送信息
					String destDir = report_succ_path + File.separator + today + File.separator + sp.getId();
					succ_writer.setDestDir(destDir);
					// The success file is written as soon as any response returns, before the
					// response is judged.
					succ_writer.writeRecord(reports);
					result = processResponse(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info(
							Thread.currentThread().getName() + ":param_map:" + maskParams(param_map) + ",resp:" + resp + " ("  + duration + "ms)");
				}
			} catch (Exception e) {
				// 记录推送信息
				String destDir = report_fail_path + File.separator + today + File.separator + sp.getId();
				fail_writer.setDestDir(destDir);
				fail_writer.writeRecord(reports);
				// 推送异常 视为失败
				long duration = System.currentTimeMillis() - begin;
				logger.error(
						Thread.currentThread().getName() + ":param_map:" + maskParams(param_map) + ",resp:" + e.getMessage()
								+ " ("+ duration + "ms)",
						e);

			}
			// Logs the "fail" and "succ" entries of the given map next to the result.
			logger.info("本次推送，sp:" + sp.getId() + 
					    ",faill:" + reports_map.get("fail") + 
					    ",succ:" + reports_map.get("succ") + 
					    ",\t推送结果（0：成功）:" + result);
		}
		return result;
	}
	/**
	 * Same flow as recv but consumes findReport's map: the record list under "list" is what
	 * processResponses deletes, and "0" is returned only after an accepted response and a deletion
	 * that did not throw.
	 */
	public String recvs(Map<String, Object> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String reports = (String) reports_map.get("reports");
			@SuppressWarnings("unchecked")
			List<DBObject> ids = (List<DBObject>) reports_map.get("list");
			Map<String, String> param_map = createRequestmap(reports);
			String today = fdf.format(new Date());// 用于创建文件目录
			try {
				if (param_map != null) {
					String url = sp.getReportUrl();// 进行推送
					String resp = HttpClientUtil.post(url, param_map, charset);
					// 记录推送信息
					String destDir = report_succ_path + File.separator + today + File.separator + sp.getId();
					succ_writer.setDestDir(destDir);
					succ_writer.writeRecord(reports);
					// Deletion follows an accepted response only.
					result = processResponses(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info(
							Thread.currentThread().getName() + ":param_map:" + maskParams(param_map) + ",resp:" + resp + " ("  + duration + "ms)");
				}
			} catch (Exception e) {
				// 记录推送信息
				String destDir = report_fail_path + File.separator + today + File.separator + sp.getId();
				fail_writer.setDestDir(destDir);
				fail_writer.writeRecord(reports);
				// 推送异常 视为失败
				long duration = System.currentTimeMillis() - begin;
				logger.error(
						Thread.currentThread().getName() + ":param_map:" + maskParams(param_map) + ",resp:" + e.getMessage()
								+ " ("+ duration + "ms)",
						e);

			}
			
		}
		return result;
	}

	/**
	 * Deletes the records and returns "0" when resp is 0 or contains succ (not unsucc).
	 */
	public String processResponses(String resp, List<DBObject> ids) {
		String result = "1";
		try {
			// Accepted when the trimmed response is exactly "0", or when, lowercased with every
			// "unsucc" removed, it still contains "succ": "Unsucc" leaves "" and is refused,
			// "succ,unsucc" leaves "succ," and is accepted.
			if (resp != null && ("0".equals(resp.trim()) || resp.toLowerCase().replace("unsucc", "").contains("succ"))) {
				// If deletion throws, the exception is logged and result stays "1".
				SmsReportDAO.deleteReportMongo(ids);
				result = "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}
	public String processResponse(String resp, String ids) {
		String result = "1";
		try {
			// Deletes by the comma-separated id string whatever resp holds; the result is "1" only
			// when deletion throws.
			SmsReportDAO.deleteReports(ids);
			result = "0";
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public void close() {
		// run reads stop at the top of each cycle, so the thread ends once the current process and
		// sleep finish.
		this.stop = true;
	}

	/**
	 * 判断该SP 是否推送
	 * 
	 * @return true 推送 false不推送
	 */
	@Override
	public boolean isPushReport() {
		// True only for a non-null, non-empty report URL; run checks it on every cycle.
		return !(this.sp.getReportUrl() == null || "".equals(this.sp.getReportUrl()));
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
