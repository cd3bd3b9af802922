/*
 * Polls pending voice delivery reports for one SP every loop_report_time milliseconds. Up to 500
 * at a time are turned into JSON objects and posted as one {"reports":[...]} body to the SP's
 * report URL. process drives a round: findJSONReport builds a map with reports, ids, size and
 * status counts; recvs posts it; processResponses deletes the delivered records only when the
 * reply reads as success. Unacknowledged reports are therefore fetched again next round. The loop
 * ends when close sets stop or the SP loses its report URL.
 */
package cn.com.talrolor.push.voice;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceReportPushJSONThread extends ReportPushThread{
	private static Logger logger = LoggerFactory.getLogger(VoiceReportPushJSONThread.class);
	private SpInfo sp;
	/**
	 * Pause between rounds, 2000 ms unless configured.
	 */
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 2*1000);
    private static FastDateFormat fdf =FastDateFormat.getInstance( "yyyy-MM-dd HH:mm:ss");
    private int returnSize=1000;
	
	public VoiceReportPushJSONThread(SpInfo sp){
		this.sp = sp;
	}


	public void run() {
		// isPushReport is checked every round, so clearing the report URL on this SpInfo ends the
		// thread after its current sleep.
		while(!stop && isPushReport()){
			try{
				this.process();
			}
			catch (Exception e){
				e.printStackTrace();
			}
			try{
				Thread.sleep(loop_report_time);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void process(){
		String spId = this.sp.getId();
		Map<String, Object> map = findJSONReport(spId);
		// findJSONReport stores size as a decimal String. If it failed before storing it, this
		// line throws, and run logs it and waits for the next round.
		int size = Integer.valueOf((String) map.get("size"));
		if(size>0){
			recvs(map, "utf-8");
		}
	}
	
	public Map<String, Object> findJSONReport(String spId) {
		Map<String, Object> map = new HashMap<String, Object>();
		try{
			long begintime = System.currentTimeMillis();
            logger.info("findReport sp:"+spId);
            // At most 500 records per round.
            List<DBObject> list = SmsReportDAO.getReportsLimit(spId, 500);
            long end = System.currentTimeMillis();
			int n = 0 ;
			if(list!=null &&  list.size()>0){
				logger.info(spId+",report size:"+list.size()+"("+(end-begintime)+"ms)");
                StringBuffer ids = new StringBuffer();
                StringBuffer skipped = new StringBuffer();
				JSONArray array = new JSONArray();
	            for(int i=0;i<list.size();i++){
                    DBObject obj  = list.get(i);
                    JSONObject subjson = new JSONObject();
					try {
                        // A record that fails here, for example with an unparseable SENDTIME, goes
                        // into neither reports nor ids. It is moved to api_sms_arrive_again so that
                        // it does not block the reports behind it.
                        String id = obj.get("_id").toString();
                        String mdn = (String)obj.get("MDN");
						String result = (String)obj.get("RESULT");
						String taskid = (String)obj.get("TASKID");
                        String desc =(String)obj.get("DESC");
                        String send_time = (String)obj.get("SENDTIME");
                        String num = (String)obj.get("NUM");
                        subjson.put("mobile",mdn);
						subjson.put("result",result);
						subjson.put("taskid",taskid);
						subjson.put("stat",desc);
                        String[] parsePatterns = {"yyyyMMddHHmmss"};
						// Converts the compact 14-digit SENDTIME into yyyy-MM-dd HH:mm:ss; a value
						// in any other form throws and sends the record to the skipped list.
						subjson.put("sendTime",fdf.format(DateUtils.parseDate(send_time,parsePatterns)));
						//扩展字段：JSON则合并到报告中，否则作为sn
						if(obj.get("SN") != null && !"".equals(obj.get("SN"))){
                            String sn = (String)obj.get("SN");
                            if(sn.startsWith("{")){
                                JSONObject snJson = JSONObject.parseObject(sn);
                                // The SN keys are merged last, so a key such as mobile or result
                                // inside SN replaces the value set above.
                                subjson.putAll(snJson);
                            }else{
                                subjson.put("sn",sn);
                            }
						}else{
							subjson.put("sn","");
						}
                        array.add(subjson);
						// Comma-separated with a trailing comma, for example "a,b," for two
						// records.
						ids.append(id+",");
						// n counts only converted records, so size is the number actually sent,
						// not the number fetched.
						n++;
					}catch (Exception e) {
						e.printStackTrace();
						skipped.append(obj.get("_id") + ",");
					}
		            
		        }
				SmsReportDAO.insertBatchReportFail("api_sms_arrive_again", skipped.toString());
				map.put("reports", array);
				map.put("ids",ids.toString());
				// Adds the entries computed from the whole fetched list; the fail and succ values
				// recvs logs come only from here.
				map.putAll(getStutas(list));
			}
			// Set to "0" when nothing was fetched, so process skips posting.
			map.put("size", String.valueOf(n));
		}catch (Exception e) {
			e.printStackTrace();
			logger.error("findReport sp:"+spId + "_" + e.getMessage(),e);
		}
		return map;
	}
	/**
	 * 接口参数封装
	 * 
	 * @param reports
	 * @return
	 */
	public Map<String, String> createRequestmap(String reports) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			param_map.put("reports", reports);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}
	/**
	 * 推送客户
	 * 
	 * @param reports_map
	 * @param charset
	 * @return
	 */
	public String recvs(Map<String, Object> reports_map,String charset) {
		// "1" means not confirmed and the records stay stored; "0" means the SP accepted them and
		// they were deleted.
		String result = "1";
		long begin = System.currentTimeMillis();
		if(reports_map != null && reports_map.size()>0){
			JSONArray reports = (JSONArray) reports_map.get("reports");
			String ids = (String) reports_map.get("ids");
			try {
				if(reports !=null){
                    String url =this.sp.getReportUrl();
                    JSONObject json = new JSONObject();
                    json.put("reports",reports);
					// Posts the JSON body in the given charset. A thrown exception leaves result
					// at "1", so the same reports are sent again next round.
					String resp = HttpClientUtil.post(url, json, charset);
					result = processResponses(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info("sp:" + sp.getId() + ",reports:" + reports + ",url:" + url + ",resp:" + resp + " (" + duration + "ms)");
				}
			
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				logger.error("sp:" + sp.getId() + ",param_map:" + reports_map + ",url:" + sp.getReportUrl() + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			
			logger.info("本次推送，sp:" + sp.getId() + ",faill:" + reports_map.get("fail") + ",succ:" + reports_map.get("succ") + ",\t推送结果（0：成功）:" + result);
		}
		return result;
	}

	/**
	 * 处理应答
	 * 
	 * @param resp
	 * @param ids
	 * @return
	 */
	public String processResponses(String resp,String ids) {
		// Worked cases: a reply of {"result":0} lowercases, contains result, parses to "0" and
		// succeeds. "unsuccessful" becomes "essful" after removal and fails. A reply that mentions
		// result but is not JSON throws in parseObject, and result stays "1".
		String result = "1";
		try {

			// Success means the reply contains "succ" in any case (not "unsucc"), or has a result
			// field of 0, or equals "0" or "received". Any other reply keeps the reports for
			// resending.
			if (resp != null && !"".equals(resp) && (resp.toLowerCase().replace("unsucc", "").contains("succ")|| resp.toLowerCase().replace("unsucc", "").contains("success") || (resp.toLowerCase().contains("result")		&& "0".equals(JSONObject.parseObject(resp.toLowerCase()).getString("result")))||	resp.toLowerCase().equals("0")|| resp.toLowerCase().equals("received") )) {
				//删除mongo中的数据
				logger.info("deleteReportMongo:"+ids);
                // Deletes every converted record listed in ids; skipped records were already moved
                // aside by findJSONReport.
                SmsReportDAO.deleteReportMongo(ids);
				result = "0";
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp + "_" + e.getMessage(),e);
		}
		return result;
	}

	/**
	 * Unlike processResponses, this deletes through deleteReports without looking at the reply.
	 */
	public String processResponse(String resp,String ids) {
		String result = "1";
		try {
			//删除mongo中的数据
            SmsReportDAO.deleteReports(ids);
			result = "0";
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp + "_" + e.getMessage(),e);
		}
		return result;
	}



	
	public void close(){
		// Sets the inherited flag; run exits at its next loop check, after any round and sleep in
		// progress.
		this.stop = true;
	}
	
	
	public boolean isPushReport() {
		return (this.sp.getReportUrl() != null && !"".equals(this.sp.getReportUrl()));
	}

	public SpInfo getSp() {
		return sp;
	}

	public void setSp(SpInfo sp) {
		this.sp = sp;
	}
	
	
}
