/*
 * Pushes delivery reports for one SP. It reads up to 1000 Mongo records at a time, turns them into
 * a JSON array and posts it as JSON to the SP's report URL. The flow runs run → process →
 * findReport → recv → processResponse. Sent records are deleted only when the response is
 * accepted, so records that are not deleted are fetched again next round. Every body whose post
 * returns is written to a file under the success path, by day and SP id. A body whose post or file
 * write throws goes under the fail path instead.
 */
package cn.com.talrolor.push.caixiu;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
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

@SuppressWarnings("unchecked")
public class CaixiuSmsReportPushThread extends ReportPushThread{
private static Logger logger = LoggerFactory.getLogger(CaixiuSmsReportPushThread.class);
private static int loop_report_time = SystemMessage.getInteger("loop_report_time",2000);
/**
 * Gives the day folder name used in both output paths.
 */
private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");
private static String report_succ_path = SystemMessage.getString("report_succ_path");
private static String report_fail_path = SystemMessage.getString("report_fail_path");
/**
 * Each writer's destination directory is reset in recv before every write.
 */
private FileIntervalWriter succ_writer = new FileIntervalWriter(report_succ_path,"buyun_report_succ_");
private FileIntervalWriter fail_writer = new FileIntervalWriter(report_fail_path,"buyun_report_fail_");





public CaixiuSmsReportPushThread(SpInfo sp) {
	this.sp = sp;
}
@Override
public void run() {
	while(!stop&&isPushReport()){
		try {
			this.process();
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
@SuppressWarnings("unchecked")
public void process(){
	String spId = sp.getId();
		Map<String,Object> map =  this.findReport(spId);
		// If findReport threw before "size" was stored, this gets null, and Integer.valueOf throws
		// NumberFormatException. run catches it and the round is skipped.
		int size = Integer.valueOf((String)map.get("size"));
		if(size>0){
			this.recv(map,"utf-8");
		}
}


public Map<String, Object> findReport(String spId) {
	Map<String,Object>map = new HashMap<String,Object>();
	try{
		long begintime = System.currentTimeMillis();
	   logger.info("findReport sp:"+spId);
	   List<DBObject> list = SmsReportDAO.getReportsLimit(spId,1000);
	   long end = System.currentTimeMillis();
	   int n = 0;
	   if(list!=null&&list.size()>0){
		   logger.info(spId+",report size:"+list.size()+"("+(end-begintime)+"ms)");
		   StringBuffer ids = new StringBuffer();
		   List<DBObject> sent = new ArrayList<DBObject>();
		   JSONArray array =new JSONArray();
		   for (int i = 0; i < list.size(); i++) {
			DBObject obj =list.get(i);
			// A record that throws during conversion, such as one with no _id or a field that is
			// not a String, is left out and not counted.
			try{
				String id = obj.get("_id").toString();
			String mdn = (String)obj.get("MDN");
			String taskid = (String)obj.get("TASKID");
			String desc = (String)obj.get("DESC");
			String sn = (String)obj.get("SN");
			String arrive_time = (String)obj.get("ARRIVE_TIME");
			JSONObject json = new JSONObject();
			json.put("taskid", taskid);
			json.put("code", desc);
			json.put("messageid", sn);
			json.put("time", arrive_time);
			// Any DESC other than "DELIVRD", including null, is marked 失败. code always carries the
			// raw DESC.
			if("DELIVRD".equals(desc)){
				json.put("msg", "成功");
			}else{
				json.put("msg", "失败");
			}
			json.put("mobile", mdn);		
			ids.append(id+",");
			n++;
			array.add(json);
			sent.add(obj);
		   }catch(Exception e){
				e.printStackTrace();
				
			}
		}
		map.put("reports",array.toJSONString());
		// Only the records in the array are kept, and processResponse deletes them after an
		// accepted push; a skipped record stays.
		map.put("list", sent);
		// getStutas is given the whole fetched list, including skipped records. recv's summary log
		// reads "fail" and "succ" from this merged map.
		map.putAll(this.getStutas(list));
	 }
	// size counts converted records only. For example, 1000 fetched with 3 skipped gives "997",
	// and if every record is skipped the size is "0" and nothing is posted.
	map.put("size", String.valueOf(n));
	}catch(Exception e){
		e.printStackTrace();
		logger.error("findReport sp:"+spId+"_"+e.getMessage(), e);
	}
	return map;
}



@SuppressWarnings("unchecked")
public String recv(Map<String, Object> reports_map,String charset) {
	String result="1";  
	long begin= System.currentTimeMillis();
	if(reports_map==null||reports_map.size()<=0){
		return result;
	}
	String reports = (String)reports_map.get("reports");
	List<DBObject>ids = (List<DBObject>)reports_map.get("list");
	// Computed once per call, so a batch uses one day folder for both the success and fail paths.
	String today = fdf.format(new Date());
	try{
		if(reports!=null){
			String url = sp.getReportUrl();
			String resp = HttpClientUtil.postJson(url, reports, charset);	
			// The path is report_succ_path / day / SP id.
			String destDir = report_succ_path+File.separator+today+File.separator+sp.getId();
			succ_writer.setDestDir(destDir);
			// The body is written here before the response is checked, so a batch the SP rejects
			// is still recorded under the success path.
			succ_writer.writeRecord(reports);
			// A response that accepts the batch deletes it and sets result to "0".
			result = this.processResponse(resp, ids);
			long duration = System.currentTimeMillis() - begin;
			logger.info(Thread.currentThread().getName() + ":param_map:" + reports + ",resp:" + resp + " (" + duration + "ms)");
			
		}
		}catch(Exception e){
			// Reached when postJson or the success write throws. The records are not deleted and
			// come back in the next fetch.
			String destDir = report_fail_path+File.separator+today+File.separator+sp.getId();
			fail_writer.setDestDir(destDir);
			fail_writer.writeRecord(reports);
			long duration = System.currentTimeMillis() - begin;
		logger.error(Thread.currentThread().getName() + ":param_map:" + reports + ",resp:" +e.getMessage()+ " (" + duration + "ms)",e);
		
	}
		// The "0" in this log marks an accepted and deleted batch. "1" covers rejection, failure,
		// or a delete that threw.
		logger.info("本次推送，sp:"+sp.getId()+",faill:"+reports_map.get("fail")+",succ:"+reports_map.get("succ")+",\t推送结果（0：成功）:"+result);
	
	
	return result;
}


public String processResponses(String resp, List<DBObject> ids) {
	return processResponse(resp, ids);
}

/**
 * The batch is accepted when resp contains succ (not unsucc) or 成功, or is 0.
 */
public String processResponse(String resp, List<DBObject> ids) {
	String result="1";   	
		try {
			// Lowercasing applies only to the succ test. For example, "UNSUCCESS" becomes "ess"
			// and is rejected, "Success" is accepted, and " 0 " is accepted after trim.
			if (resp != null && (resp.toLowerCase().replace("unsucc", "").contains("succ") || resp.contains("成功") || "0".equals(resp.trim()))) {
				// If the delete throws, the catch below leaves result at "1".
				SmsReportDAO.deleteReportMongo(ids);
				result="0";
			}
			
		}catch(Exception e){
			e.printStackTrace();
			logger.error(resp+"_"+e.getMessage(),e);
		}	
	return result;
}
@Override
public void close() {
	// run sees stop only at the top of its loop, so the thread ends after the current round and
	// sleep.
	this.stop=true;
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
