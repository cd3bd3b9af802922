/*
 * Pushes delivery reports of one account, read from MongoDB, to its report URL and deletes each
 * report the receiver accepts. run calls process after each pause. process fetches up to 1000
 * reports, and while at least lingyangReportThreadSize remain it splits them over that many
 * SendMsgThread workers plus the current thread, waits on a CountDownLatch, then fetches again.
 * Every push goes through recvs, which builds one JSON body per report and hands the reply to
 * processResponses, the only place a report is removed. Reports that are not removed are fetched
 * again in a later round.
 */
package cn.com.talrolor.push.lingyangMmsV2;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClient3Util;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LingyangMmsV2ReportPushThread extends ReportPushThread{
	
	private static Logger logger = LoggerFactory.getLogger(LingyangMmsV2ReportPushThread.class);
	
	private static final String MONGO_DB_NAME_INSERT = "api_sms_arrive_again";
	/**
	 * Pause between rounds in milliseconds, default 1000.
	 */
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 1000);
	private int returnSize = SystemMessage.getInteger("return_size", 1000);
	/**
	 * Number of workers per parallel pass and also the smallest batch that gets split; default 50.
	 */
	public static int lingyangReportThreadSize = SystemMessage.getInteger("lingyangReportThreadSize", 50);
	/**
	 * Minutes to wait for the workers of one pass, default 10.
	 */
	public static int await = SystemMessage.getInteger("await", 10);
	public static HttpClient3Util ht = HttpClient3Util.getInstance();
	
	public LingyangMmsV2ReportPushThread(SpInfo sp) {
        this.sp = sp;
	}
	
	 @Override
	 public void run() {
		 while(!stop && isPushReport()){
			 try{
				 	process();
			}catch(Exception e){
				logger.error("spId:"+sp.getId()+",瓴羊MmsV2 report process error:" + e.getMessage(),e);
			}
			 
			 try {
				 Thread.sleep(loop_report_time);
			 } catch (Exception e) {
				 logger.error(loop_report_time + ",spId:"+sp.getId()+",瓴羊MmsV2 report process error:" + e.getMessage(),e);
			 }
		}
	 }
    
    public void process() throws Exception{
        String spId = sp.getId();
        List<DBObject> list = findReport(spId);
        logger.info("spId:"+sp.getId()+",瓴羊MmsV2 report推送 待推送数据:"+list.size()+"条");
        
        int size = list.size();
        
        // A batch smaller than the worker count skips the split and is pushed one report at a time
        // on this thread below.
        while(!stop && size>=lingyangReportThreadSize){
			long begin = System.currentTimeMillis();
			int len = list.size();
			// With 130 rows and 50 workers, each worker takes 2 rows, covering rows 0 to 99, and
			// rows 100 to 129 are pushed on this thread.
			int sublen=size/lingyangReportThreadSize;
			int remainder=size%lingyangReportThreadSize;
			
			// The latch counts one per worker; SendMsgThread counts down in finally, so a worker
			// that throws still releases the wait.
			CountDownLatch cdl= new CountDownLatch(lingyangReportThreadSize );
			logger.info(spId + ",report size:"+len +"start Thread");
			for (int i=0;i<lingyangReportThreadSize;i++){				
				// The slices are disjoint subList views of the fetched list, so within one pass no
				// two threads push the same report.
				List<DBObject> part = list.subList(i*sublen, (i+1)*sublen);
				SendMsgThread st = new SendMsgThread(part, cdl);
				st.setName(spId + "-Thread-"+ i);
				st.start();
			}
			//余数条在当前线程推送
            if(remainder>0){
                List<DBObject> part = list.subList(sublen*lingyangReportThreadSize, len);
                recvs(part,"utf-8");
            }
			try {
				// A timeout here is not acted on: the workers keep running while the list is
				// fetched again.
				cdl.await(LingyangMmsV2ReportPushThread.await,TimeUnit.MINUTES);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("await," + spId + "," + e.getMessage(),e);
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info("await,"+spId + ",report size:" + len + "(" + duration + "ms)");
			// When the oldest row is still there it was not acknowledged, and the round ends until
			// after the pause.
			Object first = list.get(0).get("_id");
			list = findReport(spId);
			size = list.size();
			if (size > 0 && first.equals(list.get(0).get("_id"))) {
				return;
			}
		}
        
        // Reached once fewer reports than workers remain, or at once for a small first batch;
        // these are pushed in order on this thread.
        if(size>0){
            recvs(list,"utf-8");
        }
    }

    public List<DBObject> findReport(String spId){
        try{
        	long begintime = System.currentTimeMillis();
	        logger.info("findReport sp:"+spId);
	        // Fetches up to 1000 reports; a thrown query is logged and null is returned.
	        List<DBObject> list = SmsReportDAO.getReportsLimit(spId, 1000);
	        long end = System.currentTimeMillis();
	        if(list != null && list.size() > 0){
	        	  logger.info(spId+",report size:" + list.size() + "(" + (end - begintime) + "ms)");
	        }
	        return list;
        }catch(Exception e){
        	logger.error("findReport sp:"+spId+"_"+e.getMessage(),e);
        	return null;
        }
    }
    public void recvs(List<DBObject> reports, String charset){
    	String url = sp.getReportUrl();
		if(StringUtil.isNullOrEmpty(url)){
			logger.error("spId:"+sp.getId()+",瓴羊MmsV2 report推送 推送配置信息为空！");
			return;
   		}
        for(DBObject obj:reports){
	         try{
	        	JSONObject jsonObject=new JSONObject();
	        	String mdn=(String)obj.get("MDN");
	        	String result=(String) obj.get("RESULT");
	        	String taskid=(String) obj.get("TASKID");
	        	String desc=(String) obj.get("DESC");
	        	String sn=(String) obj.get("SN");
	        	// A report without SN is sent under its TASKID.
	        	if(StringUtil.isNullOrEmpty(sn)) {
	        		sn = (String) obj.get("TASKID");
	        	}
	        	// state is 0 with errorCode "0" only when RESULT is "0"; any other result sends
	        	// state 2 with DESC as errorCode.
	        	int status=0;
	        	if(!result.equals("0")) {
	        		status=2;
	        	}
	        	logger.info(sp.getId()+","+taskid+","+mdn+","+result);
	        	jsonObject.put("submitSequenceNumber", sn);
	        	jsonObject.put("userNumber", mdn);
	        	jsonObject.put("state", status);
	            if(status==0) {
	            	jsonObject.put("errorCode", "0");
	            }else {
	            	jsonObject.put("errorCode", desc);
	            }
	            long begin = System.currentTimeMillis();
	            // recvs runs on several workers at once and keeps its working data in locals,
	            // reading only sp from the shared object.
	            String resp = HttpClient3Util.post(url, jsonObject,charset);
	            processResponses(resp,obj);
	            long end = System.currentTimeMillis();
	            logger.info("瓴羊MmsV2 spId:"+sp.getId()+",reportUrl:"+url+",param:"+jsonObject+",resp:"+resp+",t:"+(end - begin) + "(ms)");
        	} catch (Exception e) {
            	// A report that throws before its reply is handled is logged and stays in Mongo
            	// for a later round.
            	logger.error("spId:"+sp.getId()+","+Thread.currentThread().getName() + ":瓴羊MmsV2 report推送异常！"+e.getMessage(),e);
            }
        }
    }

    class SendMsgThread extends Thread{
		private List<DBObject> list;
		private CountDownLatch cdl;

		public SendMsgThread(List<DBObject> list, CountDownLatch cdl){
			this.list = list;
			this.cdl = cdl;
		}

		public void run(){
			try{
				recvs(list,"utf-8");
			} catch (Exception e) {
				e.printStackTrace();
				String spId = sp.getId();
				logger.warn(spId + ",process line error: " + e.getMessage(),e);
			}finally {
				if(cdl != null){
                    // Runs in finally so the latch is released on every path through run.
                    cdl.countDown();
                }
			}
		}
	}
    
    public void processResponses(String resp,DBObject report){
    	try{
    		// An empty reply, or one with no "success" marker and no result of "0", leaves the row in
    		// Mongo so the next fetch retries it.
    		if(!StringUtil.isNullOrEmpty(resp)){
    			List<DBObject> list=new ArrayList<DBObject>();
    			list.add(report);
	    			// A reply holding "SUCCESS" or "success", or JSON whose result is "0", deletes
	    			// the report as a one-element list; non-JSON text without a marker throws, is
	    			// logged below, and the report stays.
	    			if(resp!=null&&(resp.contains("SUCCESS")||resp.contains("success")||"0".equals(JSONObject.parseObject(resp).getString("result")))){
	    				//取得成功删除这条数据
	    				SmsReportDAO.deleteReportMongo(list);
	    			}
    		}
    	}catch(Exception e){
    		logger.error(resp+"_"+e.getMessage(),e);
    	}
    }
}
