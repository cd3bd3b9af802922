/*
 * Polls delivery reports for one service provider from a MongoDB-backed store and pushes each one,
 * signed and AES-encrypted, to the provider's report URL. run repeats process with a pause between
 * calls. process fetches up to returnSize reports, splits a full batch across SendMsgThread
 * workers that share a CountDownLatch, and pushes a short batch on the calling thread. recvs maps
 * each report's fields to the receiver's JSON names and calls createRequestStr to sign and encrypt
 * the payload. It posts the result and passes the response to processResponses, which deletes the
 * report and copies rejected ones into a separate collection.
 */
package cn.com.talrolor.push.shuhe;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.HttpSpeedContainerUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.MdnRegexUtil;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mongodb.DBObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Title: ShuheReportPushThread
 * Description:数禾行业回执推送
 */
public class ShuheReportPushThread extends ReportPushThread {
	private static Logger logger = LoggerFactory.getLogger(ShuheReportPushThread.class);
	private static int loop_report_time=SystemMessage.getInteger("loop_report_time", 1000);//从mongo取回执停顿时间
	private int returnSize=SystemMessage.getInteger("return_size", 1000);//每次从mongo中取回执的数量
	/**
	 * Collection that receives reports the receiver answered with a respCode other than "200".
	 */
	private static final String MONGO_DB_NAME_INSERT = "api_sms_arrive_again";
	private static FastDateFormat outputFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static HttpSpeedContainerUtil speedUtil = HttpSpeedContainerUtil.getInstance();
	/**
	 * Number of workers per full batch; the latch in process is sized to this same value.
	 */
	public static int shuheReportThreadSize=SystemMessage.getInteger("shuheReportThreadSize",40);//推送的线程数
	public static int await=SystemMessage.getInteger("await",10);//等待推送线程完成的超时时间,单位为分钟
	private static final String channelCode = SystemMessage.getString("shuhe_channel_code","YOUR_CHANNEL_CODE");
	private static final String kmsKey = SystemMessage.getString("shuhe_kms_key","YOUR_KMS_KEY");

	public ShuheReportPushThread(SpInfo sp){
		this.sp=sp;
	}
	
	public void run(){
		while ((!stop) && isPushReport()){
			try {
				process();
			} catch (Exception e) {
				logger.error("数禾 report process error:" + e.getMessage(),e);
			}
			try {
				Thread.sleep(loop_report_time);
			} catch (Exception e) {
				logger.error(loop_report_time + ",数禾 report process error:" + e.getMessage(),e);
			}
		}
	}
	
	/**
	 * 取到的数量等于returnSize时分多个线程推送，否则在当前线程推送
	 * @throws Exception 
	 */
	public void process() throws Exception {

		String spId = sp.getId();
		List<DBObject> list = findReport(spId);

		int size = list.size();
		// The loop continues only while each fetch is exactly full. Leftovers below returnSize go
		// to the single-thread push at the end.
		while (!stop && size > 0 && size == returnSize) {
			long begin = System.currentTimeMillis();
			int len = list.size();

			CountDownLatch cdl = new CountDownLatch(shuheReportThreadSize);
			logger.info(spId+",report size:" + len + "start Thread");
			for (int i = 0; i < shuheReportThreadSize; i++) {
				// Bounds run from 0 to returnSize without gaps. With 1000 reports and 40 threads
				// each worker gets 25; with 10 reports and 3 threads the slices are 0-3, 3-6 and
				// 6-10.
				List<DBObject> part = list.subList((i * returnSize / shuheReportThreadSize),(((i + 1) * returnSize) / shuheReportThreadSize));
				SendMsgThread st = new SendMsgThread(part,cdl);
				st.setName(spId + "-Thread-" + i);
				st.start();
			}
			try {
				// A timeout lets process go on and re-fetch while slow workers may still be
				// posting.
				cdl.await(await, TimeUnit.MINUTES);
			} catch (Exception e) {
				logger.error("await,"+spId+"," + e.getMessage(), e);
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info("await,"+spId+",report size:" + len + "(" + duration + "ms)");

			// When the oldest report is still there nothing was removed, and the round ends until
			// after the pause.
			Object first = list.get(0).get("_id");
			list = findReport(spId);
			size = list.size();
			// Reports leave this query only when processResponses deletes them, so an unchanged
			// first _id means the round removed nothing.
			if (size > 0 && first.equals(list.get(0).get("_id"))) {
				return;
			}
		}
		if (size>0){
			this.recvs(list,"utf-8");
		}
	}
	
	public List<DBObject> findReport(String spId){
		try {
			long begintime = System.currentTimeMillis();
			logger.info("findReport sp:" + spId);
			// Returns at most returnSize documents with upper-case fields (MDN, TASKID, RESULT,
			// DESC, ARRIVE_TIME, optional OTYPE) read by recvs.
			List<DBObject> list=SmsReportDAO.getReportsLimit(spId,returnSize);
			long end = System.currentTimeMillis();
			if(list!=null && list.size()>0){
				logger.info(spId+",数禾 report size:" + list.size() + "(" + (end - begintime) + "ms)");
			}
			return list;
		} catch (Exception e) {
			logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
		}
		// An empty list on failure makes process treat the round as having nothing to push.
		return new ArrayList<>();
	}
	
	/**
	 * 循环推送
	 * @param reports
	 * @param charset
	 */
	public void recvs(List<DBObject> reports, String charset){
		String url = this.sp.getReportUrl();
		if(StringUtil.isNullOrEmpty(url)){
			logger.info("数禾 report推送 推送配置信息为空！");
			return;
		}
		final String reportUrl = url;
		try{
			// Each report is posted on its own. The try is outside the loop, so a failure such as
			// a non-String field hitting a cast ends this list, and the remaining reports stay in
			// the store.
			for (DBObject obj : reports) {
				JSONObject jsonObject = new JSONObject();

				String mdn = (String)obj.get("MDN");
				String taskid = (String)obj.get("TASKID");
				String result = (String)obj.get("RESULT");
				String desc = (String)obj.get("DESC");
				String arrive_time = (String)obj.get("ARRIVE_TIME");

				jsonObject.put("msgId", taskid);
				jsonObject.put("mobile", mdn);
				// Both time fields carry the same arrival time. A missing or unparseable value
				// becomes an empty string.
				jsonObject.put("syncAt", formartTime(arrive_time));
				jsonObject.put("syncReportAt", formartTime(arrive_time));
				// Only RESULT "0" counts as delivered and is sent as syncCode 200. Any other
				// value, including null, becomes 216. The raw code still travels in thirdCode.
				if ("0".equals(result)) {
					jsonObject.put("syncCode", "200");
					jsonObject.put("syncDesp", "发送成功");
				} else {
					jsonObject.put("syncCode", "216");
					jsonObject.put("syncDesp", "其他异常");
				}
				jsonObject.put("thirdCode", result);
				jsonObject.put("thirdDesc", desc);

				// Without OTYPE, the string form of MdnRegexUtil's isValid result for the number
				// decides the carrier. Values other than "1", "2" or "3" leave mobileChannel out
				// of the payload.
				String otype = obj.get("OTYPE")==null?(MdnRegexUtil.getInstance().isValid(mdn)+""):obj.get("OTYPE").toString();
				if ("1".equals(otype)) {
					jsonObject.put("mobileChannel", "UNICOM");
				} else if ("2".equals(otype)) {
					jsonObject.put("mobileChannel", "MOBILE");
				} else if ("3".equals(otype)) {
					jsonObject.put("mobileChannel", "TELECOM");
				}

				// 随机生成唯一识别字符串
				String uuid = UUID.randomUUID().toString().replace("-", "");
				String requestStr = createRequestStr(jsonObject, uuid);

				long begin = System.currentTimeMillis();
				String resp = HttpClientUtil.post(reportUrl,requestStr,charset);
				long d = System.currentTimeMillis() - begin;
				logger.info("数禾report spId:" + this.sp.getId() + ",enParam:"+requestStr+",param:" + jsonObject.toJSONString() + ",reportUrl:" + reportUrl + ",resp:" + resp + ",t:" + d + "(ms)");
				// processResponses works on lists, so the single report is wrapped in a
				// one-element list.
				List<DBObject> list = new ArrayList<>();
				list.add(obj);
				processResponses(resp,list);
			}

		}catch(Exception e){
			logger.error(Thread.currentThread().getName() + ":数禾 report推送异常！" + e.getMessage(), e);
		}
	}

	/**
	 * 推送结果
	 * @param resp
	 * @param list
	 */
	public void processResponses(String resp, List<DBObject> list){
		try{
			// A null or empty response skips deletion, leaving the report to be pushed again in a
			// later round.
			if (!StringUtil.isNullOrEmpty(resp)) {
				// Parsing comes before deletion. A non-JSON response therefore leaves the report
				// where it was, to be pushed again.
				JSONObject jsonObject = JSONObject.parseObject(resp);
				// The report is deleted after any parseable response, whatever its respCode. A
				// rejected report is kept only through the insert into MONGO_DB_NAME_INSERT below.
				SmsReportDAO.deleteReportMongoBatch(list);
				if (!"200".equals(jsonObject.getString("respCode"))) {
					SmsReportDAO.insertBatchReportFail(MONGO_DB_NAME_INSERT, list);
				}
			}
		}catch(Exception e){
			logger.error(resp + "_" + e.getMessage(),e);
		}
	}
	
	/**
	 * 组装加密数据
	 * @param data
	 * @param transSerial
	 * @return
	 */
	private String createRequestStr(JSONObject data,String transSerial){
		try {
			// The JSON has sorted keys, so the signed text is fixed. The sign is MD5 of serial,
			// time, JSON and channelCode. MD5(kmsKey + sign) supplies the AES key from its first
			// 16 characters and the IV from the rest.
			String dataJsonStr = JSON.toJSONString(data, SerializerFeature.MapSortField);
			// 获取交易时间
			String transDate = outputFormat.format(new Date());
			// 生成签名源串
			String signStr = String.format("%s%s%s%s", transSerial, transDate, dataJsonStr, channelCode);
			// md5签名
			String sign = MD5Util.getMD5(signStr);
			// 密钥因子
			String keyFactor = String.format("%s%s", kmsKey, sign);
			// 密钥md5
			String keyFactorMd5 = MD5Util.getMD5(keyFactor);
			// AES密钥
			String aesKey = keyFactorMd5.substring(0, 16);
			// AES向量
			String aesIv = keyFactorMd5.substring(16);
			// 加密
			String enStr = ShuheUtil.encryptText(dataJsonStr,aesKey,aesIv);
			// 拼装请求报文
			JSONObject result = new JSONObject();
			result.put("transDate", transDate);
			result.put("transSerial", transSerial);
			result.put("data", enStr);
			result.put("sign", sign);
			logger.info("数禾回执推送加密 spId:"+this.sp.getId()+",param:"+data.toJSONString()+",result:"+result.toJSONString());
			return result.toJSONString();
		} catch (Exception e) {
			logger.error("ShuheReplyPushThread createRequestStr error！"+e.getMessage(),e);
		}
		// On any failure the request body is an empty string.
		return "";
	}

	/**
	 * 格式化时间
	 * @param time
	 * @return
	 */
	private String formartTime(String time){
		Date date=null;
		String formattedDate="";
		try {
			if(time!=null && !"".equals(time)){
				// Accepts either a compact 14-digit form or the dashed form with a space, and
				// always outputs the dashed form. A compact value is thus reformatted, and a
				// dashed value comes back unchanged.
				date = DateUtils.parseDate(time, new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
				formattedDate = outputFormat.format(date);
			}
		} catch (ParseException e) {
			logger.error("时间格式转换异常！"+e.getMessage(),e);
		}
		return formattedDate;
	}


	/**
	 * 开启新的线程进行推送
	 */
	class SendMsgThread extends Thread {
		private List<DBObject> list;
		private CountDownLatch cdl;
		
		public SendMsgThread(List<DBObject> list,CountDownLatch cdl){
			this.list=list;
			this.cdl=cdl;
		}
		/**
		 * Runs recvs on this worker's slice of the batch.
		 */
		public void run(){
			try{
				recvs(list, "utf-8");
			}catch(Exception e){
				e.printStackTrace();
				String spId=sp.getId();
				logger.warn(spId+",process line error: " + e.getMessage(),e);
			}finally{
				// Counting down in finally releases the latch even when recvs throws, so process
				// is not held for the full await timeout.
				if(cdl!=null){
					cdl.countDown();
				}
			}
		}
	}

}
