/*
 * Polls stored delivery reports for one SP, posts them as one signed JSON body to the SP's report
 * URL, and deletes the posted reports once the gateway accepts them. run() calls process() on a
 * fixed interval. process() calls findReport() to build the body and then recvs() to post it.
 * recvs() passes the reply to processResponses(). The posted body is also written to a dated
 * success file, or to a failure file if posting throws.
 */
package cn.com.talrolor.push.report;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.util.FileIntervalWriter;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZTReportPushThread extends ReportPushThread {

	/**
	 * Test mode is on unless isTest is configured to something other than "1"; it adds a fixed
	 * spaccountid to each body.
	 */
	private static boolean isTest = SystemMessage.getString("isTest","1").equals("1") ;
	private static Logger logger = LoggerFactory.getLogger(ZTReportPushThread.class);
	private SpInfo sp;
	
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time",2000);
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");
	private int returnSize = 1000;
	
	
	private static String report_succ_path = SystemMessage.getString("report_succ_path");
	private static String report_fail_path = SystemMessage.getString("report_fail_path");	
	
	private FileIntervalWriter succ_writer = new FileIntervalWriter(report_succ_path,"report_succ_");
	private FileIntervalWriter fail_writer = new FileIntervalWriter(report_fail_path,"report_fail_");	
	
	public ZTReportPushThread(SpInfo sp){
		this.sp = sp;
	}
	
	/**
	 * Runs until close() sets stop or the SP has no report URL. It sleeps loop_report_time ms
	 * (default 2000) after every round, so a failing round is retried after the same pause.
	 */
	public void run() {
		while (!stop && isPushReport()) {
			try {				
				process();
			} catch (Exception e) {
				 e.printStackTrace();
			}

			// 暂停
			try {
				Thread.sleep(loop_report_time);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void process() {
		String spId = sp.getId();
		Map<String,Object> map = findReport(spId,false);
		logger.info("findReport sp:"+spId+"map"+map);
		// findReport puts "size" as the count of reports that went into the body; at 0 nothing is
		// posted.
		int size = Integer.valueOf((String)map.get("size"));
		if(size>0){
			recvs(map,"utf-8");
		}
	}
	
	/*fixedLength为true时按定长格式拼接状态报告，否则组装JSON请求*/
	public Map<String,Object> findReport(String spId,boolean fixedLength) { 
		Map<String,Object> map = new HashMap<String,Object>();
		try {
			StringBuffer buff = new StringBuffer();
			List<DBObject> list = SmsReportDAO.getZTReports(spId);
			List<Map<String,String>> reportList = new ArrayList<Map<String,String>>();
			String AppID = SystemMessage.getString("AppID");
			String AppVer = SystemMessage.getString("AppVer");
			String AppNotic = SystemMessage.getString("AppNotic");
			String AppKey = SystemMessage.getString("AppKey");
			String method = SystemMessage.getString("ReportMethod");
			long AppTimestamp = System.currentTimeMillis();
			int n = 0;
			StringBuffer ids = new StringBuffer();
			List<DBObject> sent = new ArrayList<DBObject>();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					DBObject obj = list.get(i);
					try {
						Map<String,String> report = new HashMap<String,String>();
						// Each record has its own try, so one record that throws is left out of
						// the body, the ids and sent, and is not counted in n. Because it is not
						// in sent, it is not deleted and is fetched again next round.
						String id = obj.get("_id").toString();
						String mdn = (String) obj.get("MDN");
						String result = (String) obj.get("RESULT");
						String taskid = (String) obj.get("TASKID");
						taskid = SmsReportDAO.fetchSn(spId,taskid);
						String desc = (String) obj.get("DESC");
						String arrive_time = (String)obj.get("ARRIVE_TIME");
						if(fixedLength){
							buff.append(taskid).append(",").append(mdn).append(",")
							.append(result).append(",").append(desc).append(",").append(arrive_time).append(";");
						}else{
							//{"Msgid":...,"Mobile":...,"Status":"DELIVRD","ReptAt":"yyyy-MM-dd HH:mm:ss"}
							report.put("Msgid", taskid);
							report.put("Mobile", mdn);
							if(result.equals("0")){
								report.put("Status", "DELIVRD");
							}else{
								// A failed result is sent as the result code followed by its
								// description, e.g. result "1" with desc "X" gives "1X".
								report.put("Status", result+desc);
							}
							// ARRIVE_TIME must be yyyyMMddHHmmss and is re-sent as yyyy-MM-dd
							// HH:mm:ss. An unparsable value throws before the add, so that record
							// is skipped.
							report.put("ReptAt", FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(arrive_time)));
							reportList.add(report);
						}
						
						n++;
						ids.append(id+",");
						sent.add(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(fixedLength){
					map.put("reports", buff.toString());
				}else{
					Map<Object,Object> resData = new HashMap<Object,Object>();
					resData.put("AppID", AppID);
					resData.put("AppVer", AppVer);
					resData.put("AppNotic", AppNotic);
					resData.put("AppTimeStamp", AppTimestamp);
					// The signature is the lowercase MD5 of AppID, AppKey, AppNotic and the same
					// timestamp sent in AppTimeStamp, plus a fixed suffix, all joined by "@". The
					// timestamp and the signature must stay in step.
					resData.put("AppSign", MD5Util.getMD5(AppID+"@"+AppKey+"@"+AppNotic+"@"+AppTimestamp+"@ZTO.ApiGateway").toLowerCase());
					resData.put("method", method);
					Map<Object,Object> result = new HashMap<Object,Object>(); 
					result.put("GatewayStatus", reportList);
					if(isTest){
						result.put("spaccountid",56);
					}
					result.put("spaccount",SystemMessage.getString("ztspaccount"));
					resData.put("Data", result);
					map.put("reports", JSONObject.toJSONString(resData));	
				}
			
				map.put("ids", ids);
				// Only the reports that went into the body are deleted after an accepted post.
				map.put("list", sent);
				// getStutas works on the full fetched list, so skipped records are included in
				// what it adds.
				map.putAll(getStutas(list));
			}
			map.put("size", String.valueOf(n));
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("findReport sp:"+spId+"_"+e.getMessage(),e);
		}
		return map;
	}
	
	public Map<String,String> createRequestmap(String reports){
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			param_map.put("reports", reports);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}
	
	/**
	 * Returns "0" only when the gateway accepts the post, otherwise "1". The body is written to
	 * the success file before the reply is checked, so a rejected post is still recorded there.
	 */
	public String recvs(Map<String,Object> reports_map,String charset){
		String result = "1";
		long begin=System.currentTimeMillis();
		if(reports_map!=null&&reports_map.size()>0){
			String reports = (String)reports_map.get("reports");
			logger.info("reports:"+reports);
			List<DBObject> ids = (List<DBObject>) reports_map.get("list");
			String today = fdf.format(new Date());
			try {
				if(reports != null){
					String url = sp.getReportUrl();
					String resp = HttpClientUtil.postJson(url, reports,charset);
					String destDir = report_succ_path+File.separator+today+File.separator+sp.getId();
					succ_writer.setDestDir(destDir);
					succ_writer.writeRecord(reports);
					result = processResponses(resp,ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info(Thread.currentThread().getName() + ":reports:" + reports +",resp:" + resp + " (" + duration + "ms)");
				}
			} catch (Exception e) {				
				String destDir = report_fail_path+File.separator+today+File.separator+sp.getId();
				fail_writer.setDestDir(destDir);
				fail_writer.writeRecord(reports);
				long duration = System.currentTimeMillis() - begin;
				logger.error(Thread.currentThread().getName() + ":param_map:" + reports +",resp:" + e.getMessage() + " (" + duration + "ms)",e);
			}
			logger.info("本次推送，sp:"+sp.getId()+",faill:"+reports_map.get("fail")+",succ:"+reports_map.get("succ")+",\t推送结果（0：成功）:"+result);
		}		
		return result;
	}
	
	/**
	 * Deletes the posted reports only when the reply has Status true and StatusCode 200; any other
	 * reply leaves them in place for the next round.
	 */
	public String processResponses(String resp,List<DBObject> ids){
		JSONObject res = JSON.parseObject(resp);
		logger.debug("#####resp"+resp);
		String result = "1";
		try {
			if(res.getBoolean("Status") && res.getInteger("StatusCode")==200){
				SmsReportDAO.deleteReportMongo(ids);
				result = "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp+"_"+e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * Deletes by a comma-separated id string without looking at resp, and returns "0" unless the
	 * delete throws.
	 */
	public String processResponse(String resp,String ids){
		String result = "1";
		try {
			SmsReportDAO.deleteReports(ids);
			result = "0";
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp+"_"+e.getMessage(),e);
		}
		return result;
	}

	public void close() {
		stop = true;
	}

	public boolean isPushReport() {
		return sp.getReportUrl() != null && !"".equals(sp.getReportUrl());
	}

	public SpInfo getSp() {
		return sp;
	}

	public void setSp(SpInfo sp) {
		this.sp = sp;
	}

	
}
