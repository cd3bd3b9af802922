/*
 * Drains delivery status reports for one SP account from MongoDB, pushes them as signed JSON
 * batches over HTTP, then deletes them and keeps failed ones in a second collection. run repeats
 * process and sleeps between rounds. process fetches a page of up to returnSize reports; while
 * pages come back full it splits each across reportThreadSize SendMsgThread workers that call
 * recvs on their slice and count down a shared latch, waits on the latch, then fetches again. A
 * short final page is pushed by the calling thread itself. recvs builds and posts the batch, and
 * processResponses removes or archives the rows.
 */
package cn.com.talrolor.push.jiankang;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.HttpSpeedContainerUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JianKangReportPushThread extends ReportPushThread {

	private static Logger logger = LoggerFactory.getLogger(JianKangReportPushThread.class);

	/**
	 * Collection that reports are copied into when the receiver does not answer SUCCESS.
	 */
	private static final String MONGO_DB_NAME_INSERT = "api_sms_arrive_again";

	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 1000);
	/**
	 * Page size for each fetch; only a page of exactly this length triggers parallel sending.
	 */
	private int returnSize = SystemMessage.getInteger("return_size", 1000);
	
	private static FastDateFormat outputFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	private static HttpSpeedContainerUtil speedUtil = HttpSpeedContainerUtil.getInstance();

	/**
	 * Worker threads started per full page, from config key lingyangReportThreadSize, 40 by
	 * default.
	 */
	public static int reportThreadSize = SystemMessage.getInteger("lingyangReportThreadSize", 40);

	/**
	 * Maximum latch wait in minutes before the next fetch goes ahead regardless of unfinished
	 * workers.
	 */
	public static int await = SystemMessage.getInteger("await", 10);

	public JianKangReportPushThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		while (!stop && isPushReport()) {
			try {
				process();
			} catch (Exception e) {
				logger.error("健康 report process error:" + e.getMessage(), e);
			}
			try {
				Thread.sleep(loop_report_time);
			} catch (Exception e) {
				logger.error(loop_report_time + ",健康 report process error:" + e.getMessage(), e);
			}
		}
	}

	

	public void process() throws Exception {
		String spId = sp.getId();
		List<DBObject> list = findReport(spId);
		int size = list.size();
		// A page shorter than returnSize skips the loop and goes straight to the single recvs call
		// below.
		while (!stop && size > 0 && size == returnSize) {
			long begin = System.currentTimeMillis();
			int len = list.size();
			// The latch count equals the number of workers, and each worker counts down once in
			// its finally block.
			CountDownLatch cdl = new CountDownLatch(reportThreadSize);
			logger.info(spId + ",report size:" + len + "start Thread");
			for (int i = 0; i < reportThreadSize; i++) {
				// Integer bounds keep slices contiguous and covering the page: with 1000 rows and
				// 40 threads slice i is [25i, 25i+25); with 30 threads the bounds run 0, 33, 66,
				// 100 and the last ends at 1000.
				List<DBObject> part = list.subList(i * returnSize / reportThreadSize,
						(i + 1) * returnSize / reportThreadSize);
				SendMsgThread st = new SendMsgThread(part, cdl);
				st.setName(spId + "-Thread-" + i);
				st.start();
			}
			try {
				cdl.await(await, TimeUnit.MINUTES);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("await," + spId + "," + e.getMessage(), e);
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info("await," + spId + ",report size:" + len + "(" + duration + "ms)");
			// When the oldest report is still there nothing was removed, and the round ends until
			// after the pause.
			Object first = list.get(0).get("_id");
			// The refetched list and size feed both the next loop test and the final short-page
			// push.
			list = findReport(spId);
			size = list.size();
			if (size > 0 && first.equals(list.get(0).get("_id"))) {
				return;
			}
		}
		if (size > 0) {
			recvs(list, "utf-8");
		}
	}
	
	/**
	 * Any DAO exception yields an empty list, which ends the round in process.
	 */
	public List<DBObject> findReport(String spId) {
		try {
			long begintime = System.currentTimeMillis();
			logger.info("findReport sp:" + spId);
			List<DBObject> list = SmsReportDAO.getReportsLimit(spId,returnSize);
			long end = System.currentTimeMillis();
			if (list != null && list.size() > 0) {
				logger.info(spId + ",健康 report size:" + list.size() + "(" + (end - begintime) + "ms)");
			}
			return list;
		} catch (Exception e) {
			logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
			return new ArrayList<>();
		}
	}
	
	public void recvs(List<DBObject> reports,String charset) {
		String url = sp.getReportUrl();
		if(StringUtil.isNullOrEmpty(url)){
			logger.info("健康 report推送 推送配置信息为空！");
			return;
		}
		String apiPwd = sp.getPwd();
		String reportUrl = url;
		String spId = sp.getId();
		String token = sp.getToken();
		JSONArray array = new JSONArray();
		try {
			for(DBObject obj:reports){
				JSONObject jsonObject = new JSONObject();
				String mdn = (String)obj.get("MDN");
				String taskid = (String)obj.get("TASKID");
				String result = (String)obj.get("RESULT");
				String num = (String)obj.get("NUM");
				String desc = (String)obj.get("DESC");
				// Status 2 when RESULT is "0", otherwise 4; a missing RESULT throws, and the catch
				// in recvs drops the whole slice without deleting it.
				int status = 2;
				if(!result.equals("0")){
					status = 4;
				}
				String arrive_time=(String)obj.get("ARRIVE_TIME");
				jsonObject.put("sendId", taskid);
				jsonObject.put("mobile", JianKangReplyPushThread.encrypt(mdn,token));
				logger.info(sp.getId()+","+taskid+","+mdn);
				jsonObject.put("status", status);
				jsonObject.put("sendTime", formartTime(arrive_time));
				jsonObject.put("reportStatus", desc);
				jsonObject.put("reportMsg", "");
				// Only rows with NUM "0" are posted, but processResponses still receives the full
				// slice, so the other rows are deleted too.
				if("0".equals(num)){
					array.add(jsonObject);
					}
			}
			if(array!=null && array.size()>0){
				String report = array.toJSONString();
				String md5 = MD5Util.getMD5(apiPwd + report).toLowerCase();
				JSONObject param_json = new JSONObject();
				param_json.put("report", report);
				param_json.put("sign", md5);
	        	long begin = System.currentTimeMillis();
	            String resp = HttpClientUtil.post(reportUrl,param_json, charset);
	            long d = System.currentTimeMillis()-begin;
				processResponses(resp,reports);
				speedUtil.httpRequestSpeedSummary(spId, array.size());
	            long d1 =  System.currentTimeMillis()-begin;
	            logger.info("健康 spId:"+sp.getId()+",reportUrl:"+reportUrl+",param:"+param_json+",len:"+reports.size()+",resp:"+resp+",t:"+d+"(ms)"+",t1:"+d1+"(ms)");				
			} else if (reports != null && reports.size() > 0) {
				long begin = System.currentTimeMillis();
				processResponses("SUCCESS",reports);
				long end = System.currentTimeMillis();
				logger.info("健康 spId:"+sp.getId()+",reportUrl:"+reportUrl+",delete report size:"+ reports.size() + ",t:" + (end - begin) + "(ms)");
			}
		} catch(Exception e){
			logger.error(Thread.currentThread().getName() + ":健康 report推送异常！" + e.getMessage(), e);
		}
	}
	
	public void processResponses(String resp,List<DBObject> list){
		try {
			// A null or empty response leaves reports in place for the next fetch; any other
			// response deletes them, and a response other than SUCCESS in any letter case also
			// copies them to the failure collection.
			if(!StringUtil.isNullOrEmpty(resp)){
				SmsReportDAO.deleteReportMongoBatch(list);
				if(!"SUCCESS".equalsIgnoreCase(resp)){
					SmsReportDAO.insertBatchReportFail(MONGO_DB_NAME_INSERT,list);
				}
			}
		} catch (Exception e) {
			logger.error(resp+"_"+e.getMessage(), e);
		}
	}

	/**
	 * Accepts yyyyMMddHHmmss or yyyy-MM-dd HH:mm:ss and outputs the latter; null, empty or
	 * unparsable input gives an empty string.
	 */
	private String formartTime(String time){
		Date date = null;
		String formattedDate = "";
		try {
	        if(time!=null && !"".equals(time)) {
	            date = DateUtils.parseDate(time,new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
	            formattedDate = outputFormat.format(date);
	        }
	    } catch (ParseException e) {
	    	logger.error("时间格式转换异常！"+e.getMessage(),e);
	    }
		return formattedDate;
	}
	/**
	 * Worker that posts one slice; the countDown in finally releases the latch even when recvs
	 * throws.
	 */
	class SendMsgThread extends Thread {

		private List<DBObject> list;

		private CountDownLatch cdl;

		public SendMsgThread(List<DBObject> list, CountDownLatch cdl) {
			this.list = list;
			this.cdl = cdl;
		}

		@Override
		public void run() {
			try {
				recvs(list,"utf-8");
			} catch (Exception e) {
				e.printStackTrace();
				String spId  = sp.getId();
				logger.warn(spId + ",process line error: " + e.getMessage(), e);
				return;
			} finally {
				if (cdl != null) {
					cdl.countDown();
				}
			}

		}
	}

}
