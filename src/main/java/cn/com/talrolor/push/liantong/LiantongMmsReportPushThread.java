/*
 * Pushes delivery reports for one SP from a Mongo-backed store to the SP's report URL, and deletes
 * each report the URL accepts. run calls process every loop_report_time ms, with a default of
 * 1000. process fetches reports through findReport, and large sets are split across SendMsgThread
 * workers that share a CountDownLatch. Every path posts through recvs, which sends one report per
 * request and lets processResponses delete it on code "0000". Rejected reports stay in the store
 * and come back on later queries.
 */
package cn.com.talrolor.push.liantong;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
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

/**
 * 
 * @ClassName: LiantongMmsReportPushThread  
 * @Description: 联通状态报告推送
 *
 */
public class LiantongMmsReportPushThread extends ReportPushThread {
	private static Logger logger = LoggerFactory.getLogger(LiantongMmsReportPushThread.class);
	private static int loop_report_time=SystemMessage.getInteger("loop_report_time", 1000);
	private int returnSize=SystemMessage.getInteger("return_size", 1000);
	/**
	 * Number of workers per batch, and also the smallest row count that starts parallel batching.
	 */
	public static int liantongReportThreadSize=SystemMessage.getInteger("liantongReportThreadSize", 50);
	/**
	 * Minutes process waits on the latch. If the wait runs out, process moves on to the re-query
	 * while workers may still be posting.
	 */
	public static int await=SystemMessage.getInteger("await", 10);

	public LiantongMmsReportPushThread(SpInfo sp) {
		super();
		this.sp = sp;
	}

	public void run() {
		while (!stop && isPushReport()) {
			try {
				process();
			} catch (Exception e) {
				logger.error("spId:"+sp.getId()+",联通 report process error:"+e.getMessage(),e);
			}
			try {
				Thread.sleep(loop_report_time);
			} catch (Exception e) {
				logger.error(loop_report_time+",spId:"+sp.getId()+",联通 report process error:"+e.getMessage(),e);
			}
		}
	}

	public void process() throws Exception {
		String spId = sp.getId();
		List<DBObject> list = findReport(spId);
		logger.info("spId:"+sp.getId()+",联通 report推送 待推送数据:"+list.size()+"条");
		int size = list.size();
		// 数据量足够时按线程数平均分批并发推送，余下部分在当前线程推送
		while (!stop && size >= liantongReportThreadSize) {
			long begin = System.currentTimeMillis();
			int len = list.size();
			// With 1030 rows and 50 workers, sublen is 20 and remainder is 30. The workers take
			// rows 0–999 in slices of 20, and rows 1000–1029 are posted below on the current
			// thread.
			int sublen = size / liantongReportThreadSize;
			int remainder = size % liantongReportThreadSize;
			CountDownLatch cdl = new CountDownLatch(liantongReportThreadSize);
			logger.info(spId+",report size:"+len+"start Thread");
			for (int i = 0; i < liantongReportThreadSize; i++) {
				// The slices are subList views of the same list and do not overlap, so each report
				// goes to exactly one thread.
				List<DBObject> part = list.subList(i * sublen, (i + 1) * sublen);
				SendMsgThread st = new SendMsgThread(part, cdl);
				st.setName(spId + "-ltThread-" + i);
				st.start();
			}
			// The remainder is posted on the calling thread while the workers run, and only then
			// does process wait on the latch.
			if (remainder > 0) {
				List<DBObject> part = list.subList(liantongReportThreadSize * sublen, len);
				recvs(part,"utf-8");
			}
			try {
				//等待所有子线程执行完
				cdl.await(await, TimeUnit.MINUTES);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("await,"+spId+","+e.getMessage(),e);
			}
			long duration = System.currentTimeMillis()-begin;
			logger.info("await,"+spId+",report size:"+len+"("+duration+"ms)");
			// The store is queried again after each batch. Batching repeats while at least
			// liantongReportThreadSize rows remain, and a smaller rest is pushed in one call
			// below. When the oldest row is still there it was rejected, and the round ends until
			// after the pause.
			Object first = list.get(0).get("_id");
			list = findReport(spId);
			size = list.size();
			if (size > 0 && first.equals(list.get(0).get("_id"))) {
				return;
			}
		}
		if (size > 0) {
			recvs(list,"utf-8");
		}
	}

	public List<DBObject> findReport(String spId) {
		try {
			long begintime = System.currentTimeMillis();
			logger.info("findReport sp:"+spId);
			// The fetch limit here is fixed at 1000. A DAO exception is logged and turned into a
			// null return.
			List<DBObject> list = SmsReportDAO.getReportsLimit(spId, 1000);
			long end = System.currentTimeMillis();
			if(list!=null&&list.size()>0){
				logger.info(spId+",report size:"+list.size()+"("+(end-begintime)+"ms)");
			}
			return list;
		} catch (Exception e) {
			logger.error("findReport sp:" + spId+"_"+ e.getMessage(),e);
			return null;
		}
	}

	public void recvs(List<DBObject> reports,String charset) {
		String url = sp.getReportUrl();
		if(StringUtil.isNullOrEmpty(url)){
			logger.error("spId:"+sp.getId()+",联通 report推送 推送配置信息为空！");
			return ;
		}
		for(DBObject obj : reports){
			try{
				JSONObject jsonObject = new JSONObject();
				String mdn=(String)obj.get("MDN");
				String result=(String)obj.get("RESULT");
				String sn=(String)obj.get("SN");
				// An empty SN falls back to TASKID, which becomes the transId field.
				if(StringUtil.isNullOrEmpty(sn)){
					sn=(String)obj.get("TASKID");
				}
				
				int status=0;
				// A RESULT of "0" maps to state 80, and any other value maps to state 99.
				if(!result.equals("0")){
					status=2;
				}
				jsonObject.put("transId", sn);
				jsonObject.put("phone", mdn);
				if(status==0){//成功
					jsonObject.put("state", 80);
				}else{
					jsonObject.put("state", 99);
				}
				
				long begin = System.currentTimeMillis();
				String resp=HttpClientUtil.post(url, jsonObject,charset);
				processResponses(resp,obj);
				long end = System.currentTimeMillis();
				logger.info("联通 spId:"+sp.getId()+",reportUrl:"+url+",param:"+jsonObject+",resp:"+resp+",t:"+(end-begin)+"(ms)");
			}catch(Exception e){
				logger.error("spId:"+sp.getId()+","+Thread.currentThread().getName()+":联通 report推送异常！"+e.getMessage(),e);
			}
		}
	}
	
	/**
	 * Only code "0000" deletes the report. Any other response, or a parse failure, leaves it in
	 * the store for the next query, where the oldest-row check in process can end the round.
	 */
	public void processResponses(String resp,DBObject report) {
		try {
			if (!StringUtil.isNullOrEmpty(resp)) {
				JSONObject jsonObject = JSONObject.parseObject(resp);
				String code = jsonObject.getString("code");
				List<DBObject> list = new ArrayList<DBObject>();
				list.add(report);
				if("0000".equals(code)){
					SmsReportDAO.deleteReportMongo(list);
				}
			}
		}catch(Exception e){
			logger.error(resp+"_"+e.getMessage(),e);
		}
	}

	class SendMsgThread extends Thread {
		private List<DBObject> list;
		private CountDownLatch cdl;

		public SendMsgThread(List<DBObject> list, CountDownLatch cdl) {
			this.list = list;
			this.cdl = cdl;
		}

		public void run() {
			try {
				recvs(list,"utf-8");
			} catch (Exception e) {
				e.printStackTrace();
				String spId = sp.getId();
				logger.warn(spId + ",process line error: " + e.getMessage(),e);
			} finally {
				// Counting down in finally means a worker whose recvs throws still releases its
				// latch slot. Without this, await would run out its full timeout.
				if (cdl != null)
					cdl.countDown();
			}
		}
	}
}
