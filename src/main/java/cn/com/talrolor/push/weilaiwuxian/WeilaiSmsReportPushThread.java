/*
 * Polls delivery reports for one SP account, joins them into one text batch, pushes it to the SP's
 * report URL and archives each batch to a dated file. run calls process every loop_report_time ms
 * until stopped or until the report URL is null or empty. process gets the batch from findReport
 * and hands it to recvs, which posts it as a form field and writes it to the success or fail
 * archive. processResponses then deletes the reported records from Mongo when the answer accepts
 * them. recv and processResponse form a second path that posts JSON and deletes by an id string.
 */
package cn.com.talrolor.push.weilaiwuxian;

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

public class WeilaiSmsReportPushThread extends ReportPushThread {
	private static Logger logger = LoggerFactory.getLogger(WeilaiSmsReportPushThread.class); 
	private SpInfo sp;
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000);
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Largest number of reports read from Mongo per pass.
	 */
	private int returnSize = 1000;
	private static String report_succ_path = SystemMessage.getString("report_succ_path");
	private static String report_fail_path = SystemMessage.getString("report_fail_path");

	/**
	 * One writer per outcome. Its directory is reset on every push, so files land under
	 * <path>/<yyyyMMdd>/<spId> and move to a new folder when the day changes.
	 */
	private FileIntervalWriter succ_writer = new FileIntervalWriter(report_succ_path, "buyun_report_succ_");
	private FileIntervalWriter fail_writer = new FileIntervalWriter(report_fail_path, "buyun_report_fail_");

	public WeilaiSmsReportPushThread(SpInfo sp) {
		this.sp = sp;
    }
	
	@Override
	public void run() {
		while (!stop && isPushReport()) {
			try {
				process();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try{
				Thread.sleep(loop_report_time);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void process(){
		String spId = sp.getId();
		Map<String, Object> map = findReport(spId);

		// "size" holds the count of appended records as a string. If findReport throws before
		// setting it, map.get returns null, Integer.valueOf throws, and run's catch ends the pass.
		int size = Integer.valueOf((String) map.get("size"));

		if (size > 0) {
			this.recvs(map, "utf-8");
		}
	}
	
	public Map<String,Object> findReport(String spId){
		Map<String,Object> map = new HashMap<String,Object>();
		
		try{
			long begintime = System.currentTimeMillis();
			StringBuffer buff = new StringBuffer();
			logger.info("findReport sp:"+spId);
			//状态
			List<DBObject> list = SmsReportDAO.getReportsLimit(spId,returnSize);
			long end = System.currentTimeMillis();
			int n = 0;
			if(list!=null&&list.size()>0){
				logger.info(spId+",report size:"+list.size()+"("+(end-begintime)+"ms)");
				List<DBObject> sent = new ArrayList<DBObject>();
				for(int i=0;i<list.size();i++){
					DBObject obj = list.get(i);
					try{
						String mdn = (String) obj.get("MDN");
						String taskid = (String) obj.get("TASKID");
						String desc = (String) obj.get("DESC");
						String arrive_time = (String) obj.get("ARRIVE_TIME");
						// Each record becomes taskid,mdn,desc,arrive_time,sn followed by "^". With
						// no SN the last slot stays empty, for example T1,M1,D1,A1,^.
						buff.append(taskid);
						buff.append(",");
						buff.append(mdn);
						buff.append(",");
						buff.append(desc);
						buff.append(",");
						buff.append(arrive_time);
						if(obj.get("SN")!=null&&!"".equals(obj.get("SN"))){
							String sn = (String) obj.get("SN");
							buff.append(",");
							buff.append(sn);
						} else {
							buff.append(",");
						}
						buff.append("^");
						// n counts only records that were appended. A record whose cast fails is
						// left out of the text and of "list", so it is not deleted after the push.
						n++;
						sent.add(obj);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				map.put("reports", buff.toString());
				map.put("list", sent);
				// getStutas receives the whole fetched list, including records left out of the
				// text, and its entries are merged into the same map.
				map.putAll(getStutas(list));
			}
			map.put("size", String.valueOf(n));
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("findReport sp:"+spId+"_"+ex.getMessage(),ex);
		}
		return map;
	}
	
	/**
	 * 创建推送接口参数
	 */
	public Map<String, String> createRequestmap(String reports) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			// The whole caret-joined batch goes into the single "report" form field.
			param_map.put("report", reports);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return param_map;
	}

	
	/**
	 * 推送
	 */
	public String recv(Map<String,String> reports_map,String charset){
		String result = "1";
		long begin = System.currentTimeMillis();
		if(reports_map!=null&&reports_map.size()>0){
			String reports = reports_map.get("reports");
			String ids = reports_map.get("ids");
			// Archive folders use the local date at push time, formatted yyyyMMdd.
			String today = fdf.format(new Date());
			try {
				if (reports != null) {
					String url = sp.getReportUrl();
					// This path sends the batch as a JSON body and archives it before the answer
					// is read.
					String resp = HttpClientUtil.postJson(url, reports, charset);
					String destDir = report_succ_path + File.separator + today + File.separator + sp.getId();
					succ_writer.setDestDir(destDir);
					succ_writer.writeRecord(reports);
					// processResponse deletes by ids without reading resp, so any answer returned
					// without an exception counts as success.
					result = processResponse(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info(Thread.currentThread().getName() + ":param_map:" + reports
							+ ",resp:" + resp + " ("
							+ duration + "ms)");
				}
			} catch (Exception e) {
				String destDir = report_fail_path + File.separator + today + File.separator + sp.getId();
				fail_writer.setDestDir(destDir);
				fail_writer.writeRecord(reports);
				long duration = System.currentTimeMillis() - begin;
				logger.error(Thread.currentThread().getName() + ":param_map:" + reports + ",resp:" + e.getMessage() + " ("
						+ duration + "ms)", e);
			}
			// fail and succ are read from the map the caller passed in; keys that are absent are
			// logged as null.
			logger.info("本次推送，sp:" + sp.getId()+",faill:"+reports_map.get("fail")
					+",succ:"+reports_map.get("succ")
					+",\t推送结果（0：成功）:" + result);
		}
		return result;
	}
	
	/**
	 * 推送
	 */
	@SuppressWarnings("unchecked")
	public String recvs(Map<String,Object> reports_map,String charset){
		String result = "1";
		long begin = System.currentTimeMillis();
		if(reports_map!=null&&reports_map.size()>0){
			String reports = (String) reports_map.get("reports");
			List<DBObject> ids = (List<DBObject>) reports_map.get("list");
			Map<String, String> param_map = createRequestmap(reports);
			String today = fdf.format(new Date());
			try {
				if (param_map != null) {
					String url = sp.getReportUrl();
					// The batch is written to the success file once the post returns, and deleted
					// from Mongo when resp accepts it. A thrown exception writes the batch to the
					// fail file and leaves it in Mongo.
					String resp = HttpClientUtil.post(url, param_map, charset);
					String destDir = report_succ_path + File.separator + today + File.separator + sp.getId();
					succ_writer.setDestDir(destDir);
					succ_writer.writeRecord(reports);
					// ids here is the list of Mongo documents collected by findReport, not an id
					// string.
					result = processResponses(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info(Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + resp + " ("
							+ duration + "ms)");
				}
			} catch (Exception e) {
				String destDir = report_fail_path + File.separator + today + File.separator + sp.getId();
				fail_writer.setDestDir(destDir);
				fail_writer.writeRecord(reports);
				long duration = System.currentTimeMillis() - begin;
				logger.error(Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + e.getMessage() + " ("
						+ duration + "ms)", e);
			}
		}
		return result;
	}
	
	/**
	 * 删除已推送的状态报告
	 */
	public String processResponses(String resp,List<DBObject> ids){
		String result = "1";
		try{
			// accepted as the reply thread accepts: succ (not unsucc) or 0
			if(resp!=null&&(resp.toLowerCase().replace("unsucc", "").contains("succ")||resp.toLowerCase().equals("0"))){
				SmsReportDAO.deleteReportMongo(ids);
				result = "0";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(resp+"_"+ex.getMessage(), ex);
		
		}
		return result;
	}
	
	/**
	 * 删除已推送的状态报告
	 */
	public String processResponse(String resp,String ids){
		String result = "1";
		try{
			// resp is used only in the error log; the deletion depends on ids alone.
			SmsReportDAO.deleteReports(ids);
			result = "0";
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(resp+"_"+ex.getMessage(), ex);
		
		}
		return result;
	}
	
	@Override
	public void close() {
		// run checks stop before each pass, so a pass already running finishes first.
		this.stop = true;
	}
    
    @Override
    public boolean isPushReport() {
    	// A null or empty report URL makes run exit at its next check.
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
