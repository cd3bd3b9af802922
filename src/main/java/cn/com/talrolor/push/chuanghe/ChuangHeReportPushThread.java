/*
 * Pushes delivery reports for one SP in batches of returnSize records. Each record is encoded as
 * mdn|desc|sn|callmdn|time; and the joined text is posted as the "report" parameter to the SP's
 * report URL. Posted records are deleted from Mongo only when the response matches a success
 * pattern. process keeps fetching and posting while each batch is full and accepted, then sends
 * one final partial batch. run repeats this after loop_report_time until stopped or the report URL
 * is cleared.
 */
package cn.com.talrolor.push.chuanghe;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChuangHeReportPushThread extends ReportPushThread {
	private static Logger logger = LoggerFactory.getLogger(ChuangHeReportPushThread.class);
	/**
	 * Hides the sp field inherited from ReportPushThread. The constructor, getSp and setSp read
	 * and write only this one.
	 */
	private SpInfo sp;
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time",2000);
	/**
	 * SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of failing.
	 */
	SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Defaults to 500. The constructor replaces it with a positive push limit from the SP.
	 */
	private int returnSize = SystemMessage.getInteger("return_size", 500);
	public ChuangHeReportPushThread(SpInfo sp) {
		this.sp = sp;
		// For example, a limit of "200" gives 200. "abc" is logged and keeps the default, and "0"
		// or a negative value is ignored.
		if(StringUtils.isNotBlank(sp.getPushLimit())){
			try{
				int limit =Integer.parseInt(sp.getPushLimit());
				if(limit>0){
					returnSize = limit;
				}
			}catch(NumberFormatException e){
				logger.error("Invalid push limit: "+ sp.getPushLimit(), e);
			}
		}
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
		Map<String,Object> map =  this.findReport(spId,sp.getChannel_callmdn());
       int	size=Integer.valueOf((String)map.get("size"));
		// 取满一批时说明可能还有剩余，继续拉取推送
		while(!stop&&size>0&&size==returnSize){
			// Every round fetches from Mongo again, and only a matched response deletes records.
			// A full batch that is not accepted ends the round until after the pause in run.
			if(!"0".equals(this.recvs(map,"utf-8"))){
				return;
			}
			map = this.findReport(spId,sp.getChannel_callmdn());
			size=Integer.valueOf((String)map.get("size"));
		}
	// The final batch's result is ignored. Records that were not deleted are picked up in the next
	// round.
	if(size>0){
			this.recvs(map,"utf-8");
		}
	}
	
	
	public Map<String, Object> findReport(String spId,String channelCallmdn) {
		Map<String,Object>map = new HashMap<String,Object>();
		try{
			long begintime = System.currentTimeMillis();
			StringBuffer buff = new StringBuffer();
		   logger.info("findReport sp:"+spId);
		   List<DBObject> list = SmsReportDAO.getReportsLimit(spId,returnSize);
		   long end = System.currentTimeMillis();
		   int n = 0;
		   if(list!=null&&list.size()>0){
			   logger.info(spId+",report size:"+list.size()+"("+(end-begintime)+"ms)");
			   StringBuffer ids = new StringBuffer();
			   List<DBObject> sent = new ArrayList<DBObject>();
			   for (int i = 0; i < list.size(); i++) {
				DBObject obj =list.get(i);
				try{
				String id = obj.get("_id").toString();
				String mdn = (String)obj.get("MDN");
				String result = (String)obj.get("RESULT");
				
				String sn = (String)obj.get("SN");
				// An empty SN falls back to TASKID.
				if(StringUtil.isNullOrEmpty(sn)){
					sn=(String)obj.get("TASKID");
				}
				String desc = (String)obj.get("DESC");
				String callmdn = (String)obj.get("CALLMDN");
				String arrive_time = (String)obj.get("ARRIVE_TIME");
				// Every entry ends in ";", including the last one. A null field is written as the
				// text "null".
				buff.append(mdn);
				buff.append("|");
				buff.append(desc);
				buff.append("|");
				buff.append(sn);
				buff.append("|");
				buff.append(callmdn);
				buff.append("|");
				// A bad or missing time becomes "", and the record is still sent.
				buff.append(formartTime(arrive_time));
				buff.append(";");
				ids.append(id+",");
				n++;
				sent.add(obj);
			   }catch(Exception e){
					e.printStackTrace();
					
				}
			}
			// getStutas counts the whole fetched list, including skipped records.
			map.putAll(this.getStutas(list));
			map.put("reports", buff.toString());
			// Only the records that went into the body are deleted; one skipped by a conversion
			// error stays.
			map.put("list", sent);
		 }
		map.put("size", String.valueOf(n));
		}catch(Exception e){
			e.printStackTrace();
			logger.error("findReport sp:"+spId+"_"+e.getMessage(), e);
		}
		return map;
	}

	public Map<String, String> createRequestmap(String reports) {
		Map<String,String> param_map  = new HashMap<String,String>();
		try{
				// The whole encoded text goes out as one form value.
				param_map.put("report", reports);
		}catch(Exception e){
			e.printStackTrace();
		}
		return param_map;
	}
	@SuppressWarnings("unchecked")
	public String recvs(Map<String, Object> reports_map,
			String charset) {
		String result="1";  
		long begin= System.currentTimeMillis();
		if(reports_map==null||reports_map.size()<=0){
			return result;
		}
		String reports = (String)reports_map.get("reports");
		List<DBObject>ids = (List<DBObject>)reports_map.get("list");
		Map<String,String> param_map  = createRequestmap(reports);

		try{
			// createRequestmap never returns null, so the post always runs when reached.
			if(param_map!=null){
				String url = sp.getReportUrl();
				String resp = HttpClientUtil.post(url, param_map, charset);	
				result = this.processResponses(resp, ids);
				long duration = System.currentTimeMillis() - begin;
				logger.info("sp:"+sp.getId()+",param_map:" + param_map+"url:"+url + ",resp:" + resp + " (" + duration + "ms)");
				
			}
			}catch(Exception e){
				long duration = System.currentTimeMillis() - begin;				
			logger.error("sp:"+sp.getId()+",param_map:" + param_map+",url:"+sp.getReportUrl() + ",resp:" +e.getMessage()+ " (" + duration + "ms)",e);
			try {
				// After an exception, this 3 s pause is followed by a return of "1", which also
				// ends process's batch loop.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
		}
		logger.info("本次推送，sp:"+sp.getId()+",faill:"+reports_map.get("fail")+",succ:"+reports_map.get("succ")+",\t推送结果（0：成功）:"+result);
		return result;
	}

	
	public String processResponses(String resp, List<DBObject> ids) {
	String result="1";   	
		try {
			// A null or empty response deletes nothing and leaves result at "1".
			if(resp!=null&&!"".equals(resp)){
				
				// This uses the same success match as the reply thread. Unlike the reply thread, a
				// null or empty response deletes nothing and leaves result at "1".
				if(resp.toLowerCase().replace("unsucc", "").contains("succ")||resp.toLowerCase().replace("unsucc", "").contains("success")||resp.toLowerCase().equals("1")||(resp.toLowerCase().contains("result")&&"0".equals(JSONObject.parseObject(resp.toLowerCase()).getString("result")))
						||(resp.toLowerCase().contains("code")&&Integer.valueOf(0).equals(JSONObject.parseObject(resp.toLowerCase()).getInteger("code")))||resp.toLowerCase().contains("成功")||resp.toLowerCase().equals("0")||resp.toLowerCase().equals("received")){
					SmsReportDAO.deleteReportMongo(ids);
				result="0";
				
			}
		}
		}catch(Exception e){
			
			// Any exception, including parseObject failing on a non-JSON body, leaves result at
			// "1", and the records stay in Mongo.
			logger.error(resp+"_"+e.getMessage(),e);
		}	
		return result;
	}
	/**
	 * Turns fourteen-digit yyyyMMddHHmmss text into yyyy-MM-dd HH:mm:ss. A missing or unparsable
	 * time yields "".
	 */
	private String formartTime(String time){
		 Date date = null;
		 String formattedDate = "";
		  try {
			// A null time throws here and is caught, so the method returns "".
			date = inputFormat.parse(time);
			formattedDate = outputFormat.format(date);
		} catch (Exception e) {
			logger.error("时间格式转换异常！"+e.getMessage(),e);
			
		}		
		return formattedDate;
	}

	/**
	 * Deletes by id string without looking at resp. process goes through recvs and
	 * processResponses instead.
	 */
	public String processResponse(String resp, String ids) {
		String result="1";   	
			try {
				SmsReportDAO.deleteReports(ids);
				result="0";
				
			}catch(Exception e){
				e.printStackTrace();
				logger.error(resp+"_"+e.getMessage(),e);
			}
		return result;
	}
	
	@Override
	public void close() {
		// The batch loop in process and the outer loop in run both check stop, so closing halts
		// the thread between batches.
		this.stop=true;
		
	}
	@Override
	public boolean isPushReport() {
		// A null or empty report URL turns pushing off for this SP.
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
