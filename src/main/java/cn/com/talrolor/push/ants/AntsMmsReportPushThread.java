/*
 * Polls stored delivery reports for one SP and pushes each one as a status callback. Each round,
 * run re-reads the report URL and calls findReportAndSubmitPush. That method fetches up to a batch
 * of reports and hands each to an AntsPushWork task on a fresh fixed-size pool, then blocks until
 * the pool finishes. A worker builds the request from the report's fields. On success it deletes
 * the report from the query collection; on a non-OK reply it copies the report into the retry
 * collection and then deletes the original by _id.
 */
package cn.com.talrolor.push.ants;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.common.TranslateErrorCodeHandler;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.SystemMessage;
import cn.hutool.core.thread.NamedThreadFactory;

import com.antgroup.antchain.openapi.unicontact.Client;
import com.antgroup.antchain.openapi.unicontact.models.CallbackSmsStatusRequest;
import com.antgroup.antchain.openapi.unicontact.models.CallbackSmsStatusResponse;
import com.antgroup.antchain.openapi.unicontact.models.Config;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 蚂蚁金服回执推送主动推送方式
 *
 */
public class AntsMmsReportPushThread extends ReportPushThread implements AntsBaseUtil {

	private final Logger logger = LoggerFactory.getLogger(AntsMmsReportPushThread.class);

	private SpInfo sp;

	/**
	 * 查询最新短信报告的间隔时间
	 */
	private static final int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000);

	/**
	 * 单次从DB中读取报告的条数
	 */
	private static final int ANTS_BATCH_QUERY_SIZE = SystemMessage.getInteger("ants_batch_query_size", 1000);

	/**
	 * 推送回执的线程池大小
	 */
	private static final int ANTS_PUSH_THREAD_SIZE = SystemMessage.getInteger("ants_push_thread_size", 5);

	/**
	 * Env name to endpoint settings; handed to every worker, which only reads it.
	 */
	private final Map<String, PushParamProperties> pushParamMap = new HashMap<>();

	public AntsMmsReportPushThread(SpInfo sp) {
		this(sp, new PushParamProperties(AntsBaseProperties.MMS_PROD_ENDPOINT, AntsBaseProperties.MMS_PROD_PROTOCOL, AntsBaseProperties.MMS_PRODUCT_INSTANCE_ID),
				new PushParamProperties(AntsBaseProperties.MMS_PRE_ENDPOINT, AntsBaseProperties.MMS_PRE_PROTOCOL, AntsBaseProperties.MMS_PRE_PRODUCT_INSTANCE_ID),
				new PushParamProperties(AntsBaseProperties.MMS_TEST_ENDPOINT, AntsBaseProperties.MMS_TEST_PROTOCOL, AntsBaseProperties.MMS_TEST_PRODUCT_INSTANCE_ID));
	}

	AntsMmsReportPushThread(SpInfo sp, PushParamProperties prodProperties, PushParamProperties preProperties, PushParamProperties testProperties) {
		this.sp = sp;
		pushParamMap.put("prod", prodProperties);
		pushParamMap.put("pre", preProperties);
		pushParamMap.put("test", testProperties);
		log.info("AntsSmsReportPushThread init sp:" + sp.getId()
				+ ",pushParamMap:" + pushParamMap
		);
	}

	@Override
	public void run() {
		while (!stop) {
			if (!isPushReport()) {
				return;
			}
			Map<String, String> pushKeyMap = getPushKey(sp.getReportUrl());
			try {
				findReportAndSubmitPush(pushKeyMap);
			} catch (Exception e) {
				logger.error("AntsSmsReportPushThread process error:" + e.getMessage(), e);
			}
			try {
				Thread.sleep(loop_report_time);
			} catch (Exception e) {
				logger.error("AntsSmsReportPushThread sleep error:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 从DB中拉取短信报告,并发起推送
	 *
	 * @param pushKeyMap push_url的参数
	 */
	public void findReportAndSubmitPush(Map<String, String> pushKeyMap) {
		if (pushKeyMap == null || pushKeyMap.size() < 2) {
			logger.error("蚂蚁金服回执推送URL无法继续,推送URL中缺少access_key和secret_key");
			return;
		}
		// The default applies only when the env key is absent; a non-blank name not in
		// pushParamMap stops the round.
		String env = pushKeyMap.getOrDefault("env", "prod");
		if (StringUtils.isNotBlank(env) && !pushParamMap.containsKey(env)) {
			logger.error("蚂蚁金服回执推送URL无法继续,推送URL中env参数错误");
			return;
		}
		String spId = sp.getId();
		try {
			long startTime = System.currentTimeMillis();
			logger.info("find report sp:" + spId);
			List<DBObject> list = SmsReportDAO.getReportsLimit(spId, ANTS_BATCH_QUERY_SIZE);
			long end = System.currentTimeMillis();
			if (list != null && !list.isEmpty()) {
				// A new pool is created per round, with non-daemon threads named after the SP id.
				ExecutorService threadPool = Executors.newFixedThreadPool(ANTS_PUSH_THREAD_SIZE, new NamedThreadFactory(spId
						+ "_mms_ants_report_push_thread_", false));
				logger.info(spId + ",report size:" + list.size() + "(" + (end - startTime) + "ms)");
				for (DBObject obj : list) {
					try {
						// AntsPushWork extends Thread, but the pool only calls its run method; its
						// own thread is never started.
						threadPool.execute(new AntsPushWork(pushKeyMap, obj, spId, pushParamMap));
					} catch (Exception e) {
						logger.error("build message error, sp:" + spId + ",data:" + obj.toMap() + "," + e.getMessage(),
								e);
					}
				}
				// shutdown plus polling isTerminated each second blocks this round until every
				// push task ends, so rounds never overlap.
				threadPool.shutdown();
				while (!threadPool.isTerminated()) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						logger.error("ants report push thread sleep error:" + e.getMessage(), e);
					}
				}
				Map<String, Long> statusMap = getStutas(list);
				logger.info(spId + ",report status:" + statusMap);
			}
			logger.info(spId + ",report push thread end");
		} catch (Exception e) {
			logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * One report push per instance; all its state is final and set in the constructor.
	 */
	static class AntsPushWork extends Thread implements AntsBaseUtil {

		private final Logger logger = LoggerFactory.getLogger(AntsPushWork.class);

		private final Map<String, String> pushKeyMap;

		private final DBObject obj;

		private final String spId;

		private final Map<String, PushParamProperties> pushParamsMap;

		public AntsPushWork(Map<String, String> pushKeyMap, DBObject obj, String spId, Map<String, PushParamProperties> pushParamsMap) {
			this.pushKeyMap = pushKeyMap;
			this.obj = obj;
			this.spId = spId;
			this.pushParamsMap = pushParamsMap;
		}

		@Override
		public void run() {
			try {
				String env = pushKeyMap.getOrDefault("env", "prod");
				PushParamProperties pushParamProperties = pushParamsMap.get(env);
				Config config = new Config()
						.setAccessKeyId(pushKeyMap.get("access_key"))
						.setAccessKeySecret(pushKeyMap.get("secret_key"))
						.setEndpoint(pushParamProperties.getEndpoint())
						.setProtocol(pushParamProperties.getProtocol());
				// A new client is built for each report.
				Client client = new Client(config);
				CallbackSmsStatusRequest request = new CallbackSmsStatusRequest();
				String mdn = (String) obj.get("MDN");
				String sn = (String) obj.get("SN");
				if (StringUtils.isBlank(sn)) {
					logger.error("findReport sp:" + spId + ",mdn:" + mdn + ",sn is null,data:" + obj.toMap());
					return;
				}
				// The SN must hold an underscore: the limit of 2 splits "A_B_C" into bizId "A" and
				// properties "B_C". A missing SN or missing underscore makes the worker return
				// without deleting or moving the report.
				String[] snArray = sn.split("_", 2);
				if (snArray.length != 2) {
					logger.error("findReport sp:" + spId + ",mdn:" + mdn + ",sn is error,data:" + obj.toMap());
					return;
				}
				String sendTime = (String) obj.get("SENDTIME");
				String result = (String) obj.get("RESULT");
				String desc = (String) obj.get("DESC");
				String arrive_time = (String) obj.get("ARRIVE_TIME");
				String size = (String) obj.get("SIZES");
				// A null OTYPE becomes 0, which maps to "未知" below; a non-Integer value fails the
				// cast and lands in the catch.
				Integer otype = obj.get("OTYPE") == null ? 0 : (Integer) obj.get("OTYPE");
				String mdnCity = getPhoneCity(mdn);
				request.setType("VIDEO_SMS_REPORT");
				request.setPhoneNumber(mdn);
				// A null or malformed time throws here, and the catch leaves the report where it
				// is.
				request.setSendTime(simpleTimeToFormat(sendTime));
				request.setReportTime(simpleTimeToFormat(arrive_time));
				// Success is true only when RESULT is exactly "0".
				request.setSuccess(SEND_SUCCESS_CODE.equals(result));
				// The DELIVRD status is renamed before it is translated and sent as the error
				// code.
				if ("DELIVRD".equals(desc)){
					desc = "DELIVERED";
				}
				String errorMsg = TranslateErrorCodeHandler.getInstance().translateErrorCode(desc);
				request.setErrCode(desc);
				request.setErrMsg(errorMsg);
				request.setSmsSize(size);
				request.setBizId(snArray[0]);
				request.setBizProperties(snArray[1]);
				request.setCity(mdnCity);
				request.setServiceProvider(getServiceProvider(String.valueOf(otype)));
				request.setProductInstanceId(pushParamProperties.getProductInstanceId());
				CallbackSmsStatusResponse response = client.callbackSmsStatus(request);
				if (PUSH_SUCCESS_CODE.equals(response.getResultCode())) {
					logger.info("推送成功,序列号:" + sn + ",env:" + env + ",mdn:" + mdn);
					//推送成功,从DB删除本条报告
					SmsReportDAO.deleteReport(MONGO_DB_NAME_QUERY, obj);
				} else {
					logger.error("推送失败,状态码:" + response.getResultCode() + ",desc:" + response.getResultMsg() + ",sn:" + sn + ",env:" + env + ",mdn:" + mdn);
					// pushnum is set to 1 only when absent; an existing count is copied unchanged.
					if (obj.get("pushnum") == null) {
						obj.put("pushnum", 1);
					}
					// Insert time is stored in epoch seconds.
					obj.put("INSERTTIME", System.currentTimeMillis() / 1000L);
					// The copy is inserted before the original is deleted; if the insert throws,
					// the catch leaves the original in the query collection.
					SmsReplyDAO.insertReportFail(MONGO_DB_NAME_INSERT, obj);
					String id = obj.get("_id").toString();
					SmsReportDAO.deleteReport(id);
				}
			} catch (Exception e) {
				logger.error("ants report push error:" + e.getMessage(), e);
			}
		}
	}

	@Override
	public void close() {
		// run sees the flag at its next loop check, after the current round and sleep.
		stop = true;
	}

	@Override
	public boolean isPushReport() {
		return isAllowPush(sp.getReportUrl());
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
