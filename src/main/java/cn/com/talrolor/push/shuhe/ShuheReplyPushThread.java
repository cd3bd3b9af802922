/*
 * Polls stored SMS replies for one service provider and pushes each one, signed and AES-encrypted,
 * to the provider's reply URL, then records the outcome on the reply row. run repeats process with
 * a pause between calls. process fetches up to returnSize rows; a full batch is split across
 * SendMsgThread workers that share a CountDownLatch, and a short batch is pushed on the calling
 * thread. Each worker and the calling thread call recvs, which builds the payload, calls
 * createRequestStr and hands the HTTP response to processResponse.
 */
package cn.com.talrolor.push.shuhe;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.HttpSpeedContainerUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Title: ShuheReplyPushThread
 * Description:数禾行业上行推送
 */
public class ShuheReplyPushThread extends ReplyPushThread {
	private static Logger logger = LoggerFactory.getLogger(ShuheReplyPushThread.class);
	private static int loop_report_time=SystemMessage.getInteger("loop_report_time", 1000);//取reply停顿时间
	/**
	 * Instance field used both as the fetch limit and as the test for a full batch in process.
	 */
	private int returnSize=SystemMessage.getInteger("return_size", 1000);//每次取reply的数量
	private static FastDateFormat outputFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static HttpSpeedContainerUtil speedUtil = HttpSpeedContainerUtil.getInstance();
	public static int shuheReplyThreadSize=SystemMessage.getInteger("shuheReplyThreadSize",40);//推送的线程数
	public static int await=SystemMessage.getInteger("await",10);//等待推送线程完成的超时时间,单位为分钟
	/**
	 * Both values feed the signature and the key derivation in createRequestStr; the receiver can
	 * only verify and decrypt if they match its own.
	 */
	private static final String channelCode = SystemMessage.getString("shuhe_channel_code","YOUR_CHANNEL_CODE"); 
	private static final String kmsKey = SystemMessage.getString("shuhe_kms_key","YOUR_KMS_KEY"); 

	public ShuheReplyPushThread(SpInfo sp){
		this.sp=sp;
	}
	
	/**
	 * The loop runs until stop is set or isPushReply turns false. A failed round is only logged,
	 * so the pause and the next round still happen.
	 */
	public void run(){
		while ((!stop) && isPushReply()){
			try {
				process();
			} catch (Exception e) {
				logger.error("数禾 reply process error:" + e.getMessage(),e);
			}
			try {
				Thread.sleep(loop_report_time);
			} catch (Exception e) {
				logger.error(loop_report_time + ",数禾 reply process error:" + e.getMessage(),e);
			}
		}
	}
	
	/**
	 * 取到的数量等于returnSize时分多个线程推送，否则在当前线程推送
	 * @throws Exception 
	 */
	public void process() throws Exception {

		String spId = sp.getId();
		List<Map<String, String>> list = findReport(spId);

		int size = list.size();
		// The loop keeps going only while each fetch comes back exactly full. A short batch,
		// including the one re-fetched after a full round, falls through to the single-thread push
		// below.
		while (!stop && size > 0 && size == returnSize) {
			long begin = System.currentTimeMillis();
			int len = list.size();

			CountDownLatch cdl = new CountDownLatch(shuheReplyThreadSize);
			logger.info(spId+",reply size:" + len + "start Thread");
			for (int i = 0; i < shuheReplyThreadSize; i++) {
				// Integer bounds cover indexes 0 to returnSize with no gaps or overlap, because
				// the last upper bound is returnSize itself. With 1000 rows and 40 threads each
				// slice holds 25; with 10 rows and 4 threads the slices are 0-2, 2-5, 5-7 and
				// 7-10.
				List<Map<String, String>> part = list.subList((i * returnSize / shuheReplyThreadSize),(((i + 1) * returnSize) / shuheReplyThreadSize));
				SendMsgThread st = new SendMsgThread(part,cdl);
				st.setName(spId + "-replyThread-" + i);
				st.start();
			}
			try {
				// The wait ends when all workers count down or after await minutes, whichever
				// comes first. After a timeout, workers may still be running while the next fetch
				// is made.
				cdl.await(await, TimeUnit.MINUTES);
			} catch (Exception e) {
				logger.error("await,"+spId+"," + e.getMessage(), e);
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info("await,"+spId+",reply size:" + len + "(" + duration + "ms)");

			// When the oldest row is still unmarked nothing was pushed, and the round ends until
			// after the pause.
			String first = list.get(0).get("id");
			// Pushed rows are expected to drop out of this query once updateReplyRecordById marks
			// them.
			list = findReport(spId);
			size = list.size();
			if (size > 0 && first.equals(list.get(0).get("id"))) {
				return;
			}
		}
		// Reached with a partial batch, or with a full one after stop was set.
		if (size>0){
			this.recvs(list,"utf-8");
		}
	}
	
	public List<Map<String, String>> findReport(String spId){
		try {
			long begintime = System.currentTimeMillis();
			logger.info("数禾 findReply sp:" + spId);
			// Returns at most returnSize rows as maps whose keys (id, mobile, reply_time, content,
			// callmdn, taskId) are read by recvs.
			List<Map<String, String>> data=SmsReplyDAO.getLingyangReplys(spId,returnSize);
			long end = System.currentTimeMillis();
			if(data!=null && data.size()>0){
				logger.info(spId+",数禾 reply size:" + data.size() + "(" + (end - begintime) + "ms)");
			}
			return data;
		} catch (Exception e) {
			logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
		}
		// An empty list on failure makes process see size 0 and skip the round.
		return new ArrayList<Map<String, String>>();
	}
	
	/**
	 * 循环推送
	 * @param reports
	 * @param charset
	 */
	public void recvs(List<Map<String,String>> reports, String charset){
		String url = this.sp.getReplyUrl();
		if(StringUtil.isNullOrEmpty(url)){
			logger.info("数禾 reply推送 推送配置信息为空！");
			return;
		}
		try{
			// One HTTP request per row. The try sits outside the loop, so an exception ends the
			// rest of this list, and those rows stay for a later round.
			for(Map<String,String> map : reports){
				JSONObject jsonObject = new JSONObject();

				String phoneNumber = map.get("mobile");
				String sendTime = map.get("reply_time");
				String content = map.get("content");
				String callmdn = map.get("callmdn");
				String id = map.get("id");
				String taskId = map.get("taskId");

				jsonObject.put("mobile", phoneNumber);
				jsonObject.put("deliverAt", sendTime);
				jsonObject.put("content", content);
				jsonObject.put("extNo", callmdn);
				jsonObject.put("msgId", taskId);

				// 随机生成唯一识别字符串
				String uuid = UUID.randomUUID().toString().replace("-", "");
				String requestStr = createRequestStr(jsonObject, uuid);

				long begin = System.currentTimeMillis();
				String resp = HttpClientUtil.post(url,requestStr,charset);
				long d = System.currentTimeMillis() - begin;
				logger.info("数禾reply spId:" + this.sp.getId() + ",enParam:"+requestStr+",param:" + jsonObject.toJSONString() + ",url:" + url + ",resp:" + resp + ",t:" + d + "(ms)");
				processResponse(resp,id);
			}

		}catch(Exception e){
			logger.error(Thread.currentThread().getName() + ":数禾 reply推送异常！" + e.getMessage(), e);
		}
	}
	
	/**
	 * 请求参数拼装
	 * @param data
	 * @param transSerial
	 * @return
	 */
	private String createRequestStr(JSONObject data,String transSerial){
		try {
			// Sorted keys give a fixed byte order for the JSON, which is both signed and
			// encrypted. The sign is MD5 of serial, time, JSON and channelCode. The AES key is the
			// first 16 characters of MD5(kmsKey + sign), and the IV is the rest.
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
			logger.info("数禾上行推送加密 spId:"+this.sp.getId()+",param:"+data.toJSONString()+",result:"+result.toJSONString());
			return result.toJSONString();
		} catch (Exception e) {
			logger.error("ShuheReplyPushThread createRequestStr error！"+e.getMessage(),e);
		}
		// On any failure the request body is an empty string.
		return "";
	}
	
	/**
	 * 推送结果处理
	 * @param res
	 * @param id
	 */
	public void processResponse(String res, String id){
		try{
			// A null response or a respCode other than "200" records the failure text on the row.
			// A parse error ends in the catch with the same result.
			if(res!=null){
				JSONObject jsonObject = JSONObject.parseObject(res);
				if("200".equals(jsonObject.getString("respCode"))){
					toDB(id,1);
				}else{
					SmsReplyDAO.updateReplyRecordById(id, "推送失败！");
				}
			}else{
				SmsReplyDAO.updateReplyRecordById(id, "推送失败！");
			}

		}catch(Exception e){
			//处理异常时标记为推送失败
			SmsReplyDAO.updateReplyRecordById(id, "推送失败！");
			logger.error("数禾 reply push error:" + e.getMessage(),e);
		}
	}

	/**
	 * ids may end with one trailing comma, which is cut off. Type 0 records the failure text; any
	 * other type calls the one-argument update.
	 */
	private void toDB(String ids,int type){
		if(StringUtil.isNullOrEmpty(ids)) return;
		if(ids.endsWith(",")){
			ids = ids.substring(0, ids.length() - 1);
		}
		if(type==0){
			SmsReplyDAO.updateReplyRecordById(ids, "推送失败！");
		}else{
			SmsReplyDAO.updateReplyRecordById(ids);
		}
	}

	/**
	 * 开启新的线程进行推送
	 */
	class SendMsgThread extends Thread {
		/**
		 * A view into the parent's list, so slices handed to sibling workers share the same
		 * backing rows.
		 */
		private List<Map<String,String>> list;
		private CountDownLatch cdl;

		public SendMsgThread(List<Map<String,String>> list,CountDownLatch cdl){
			this.list=list;
			this.cdl=cdl;
		}
		/**
		 * countDown sits in finally so that a worker that throws still releases the latch, and
		 * process does not wait out the full timeout.
		 */
		public void run(){
			try{
				recvs(list, "utf-8");
			}catch(Exception e){
				logger.error(sp.getId()+",process line error: " + e.getMessage(),e);
			}finally{
				if(cdl!=null){
					cdl.countDown();
				}
			}
		}
	}


}
