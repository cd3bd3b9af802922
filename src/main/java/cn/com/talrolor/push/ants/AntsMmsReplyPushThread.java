/*
 * Polls stored SMS replies for one SP and pushes each one to the remote up-message callback. Every
 * round, run re-reads the SP's reply URL, parses it into a key map, and calls process; the loop
 * ends when stop is set or the URL no longer allows pushing. process checks the keys and env,
 * fetches up to 200 records, and sends each through performOperationWithRetry. That method wraps
 * startPushService, which builds a fresh client per attempt. Each record is then marked done or
 * marked with its error text.
 */
package cn.com.talrolor.push.ants;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.SystemMessage;

import com.antgroup.antchain.openapi.unicontact.Client;
import com.antgroup.antchain.openapi.unicontact.models.CallbackSmsUpRequest;
import com.antgroup.antchain.openapi.unicontact.models.CallbackSmsUpResponse;
import com.antgroup.antchain.openapi.unicontact.models.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 蚂蚁金服上行推送主动推送方式
 *
 */
public class AntsMmsReplyPushThread extends ReplyPushThread implements AntsBaseUtil {

	private final Logger logger = LoggerFactory.getLogger(AntsMmsReplyPushThread.class);

	/**
	 * 客户SP信息
	 */
	private SpInfo sp;

	/**
	 * 重复拉取上行休眠时间
	 */
	private static final int LOOP_REPLY_TIME = SystemMessage.getInteger("loop_reply_time", 2000);

	/**
	 * 拉取上行的数量
	 */
	private final int returnSize = 200;

	/**
	 * 推送失败尝试次数以及每次尝试休眠时间
	 */
	private final List<Integer> retryTimes = Arrays.asList(5, 15, 30);

	/**
	 * Env name to endpoint settings, filled with the keys "prod", "pre" and "test"; process and
	 * startPushService both look up the same env string in it.
	 */
	private final Map<String, PushParamProperties> pushParamMap = new HashMap<>();

	public AntsMmsReplyPushThread(SpInfo sp) {
		this(sp, new PushParamProperties(AntsBaseProperties.MMS_PROD_ENDPOINT, AntsBaseProperties.MMS_PROD_PROTOCOL, AntsBaseProperties.MMS_PRODUCT_INSTANCE_ID),
				new PushParamProperties(AntsBaseProperties.MMS_PRE_ENDPOINT, AntsBaseProperties.MMS_PRE_PROTOCOL, AntsBaseProperties.MMS_PRE_PRODUCT_INSTANCE_ID),
				new PushParamProperties(AntsBaseProperties.MMS_TEST_ENDPOINT, AntsBaseProperties.MMS_TEST_PROTOCOL, AntsBaseProperties.MMS_TEST_PRODUCT_INSTANCE_ID));
	}

	/**
	 * Package-private so other endpoint settings can be injected in place of the MMS defaults.
	 */
	AntsMmsReplyPushThread(SpInfo sp, PushParamProperties prodProperties, PushParamProperties preProperties, PushParamProperties testProperties) {
		this.sp = sp;
		pushParamMap.put("prod", prodProperties);
		pushParamMap.put("pre", preProperties);
		pushParamMap.put("test", testProperties);
	}

	@Override
	public void run() {
		// sp is re-read every round, so a setSp call takes effect from the next round; returning
		// here ends the thread for good.
		while (!stop) {
			if (!isPushReply()) {
				return;
			}
			Map<String, String> pushKeyMap = getPushKey(sp.getReplyUrl());
			try {
				// Failures are logged and the loop keeps running, so one bad round does not stop
				// polling.
				process(pushKeyMap);
			} catch (Exception e) {
				logger.error("ants reply thread process exception:" + e.getMessage(), e);
			}
			try {
				Thread.sleep(LOOP_REPLY_TIME);
			} catch (Exception e) {
				logger.error("ants reply thread sleep exception:" + e.getMessage(), e);
			}
		}
	}

	@Override
	public void close() {
		// The loop sees the flag only at its next check, so the current round and its sleep finish
		// first.
		stop = true;
	}

	@Override
	public boolean isPushReply() {
		return isAllowPush(sp.getReplyUrl());
	}

	@Override
	public SpInfo getSp() {
		return sp;
	}

	@Override
	public void setSp(SpInfo sp) {
		this.sp = sp;
	}

	public void process(Map<String, String> pushKeyMap) {
		// Only the entry count is checked here, not the key names; a map with two unrelated keys
		// passes.
		if (pushKeyMap == null || pushKeyMap.size() < 2) {
			logger.error("蚂蚁金服上行推送URL无法继续,推送URL中缺少access_key和secret_key");
			return;
		}
		// A missing or blank env means prod; an unknown name skips the whole round.
		String env = StringUtils.defaultIfBlank(pushKeyMap.get("env"), "prod");
		if (StringUtils.isNotBlank(env) && !pushParamMap.containsKey(env)) {
			logger.error("蚂蚁金服上行推送URL无法继续,推送URL中env参数不正确");
			return;
		}
		String spId = sp.getId();
		logger.info("findReply sp:" + spId);
		// At most returnSize (200) records per round.
		List<Map<String, String>> recordList = SmsReplyDAO.getAntsSmsReplyRecord(spId, returnSize);
		for (Map<String, String> record : recordList) {
			// A 32-character hex id used only in logs; the request's own sequence id comes from
			// task_id.
			String traceId = UUID.randomUUID().toString().replace("-", "");
			record.put("sequence_id", traceId);
			String pushResult = performOperationWithRetry(record, pushKeyMap);
			// On success the record is marked by id; on failure the same update also stores the
			// error text returned by the retry helper.
			if ("OK".equals(pushResult)) {
				SmsReplyDAO.updateReplyRecordById(record.get("id"));
			} else {
				logger.error("sequence_id:" + traceId + "推送失败,reason:" + pushResult + ",data:" + record + ",env:" + env);
				SmsReplyDAO.updateReplyRecordById(record.get("id"), pushResult);
			}
		}
	}

	/**
	 * 发起推送请求
	 *
	 * @throws Exception
	 */
	private String startPushService(Map<String, String> data, Map<String, String> pushKeyMap) throws Exception {
		// Derived exactly as in process, so the lookup finds an entry once process has accepted
		// the env.
		String env = StringUtils.defaultIfBlank(pushKeyMap.get("env"), "prod");
		PushParamProperties pushParamProperties = pushParamMap.get(env);
		Config config = new Config()
				.setAccessKeyId(pushKeyMap.get("access_key"))
				.setAccessKeySecret(pushKeyMap.get("secret_key"))
				.setEndpoint(pushParamProperties.getEndpoint())
				.setProtocol(pushParamProperties.getProtocol());
		Client client = new Client(config);
		CallbackSmsUpRequest request = new CallbackSmsUpRequest();
		request.setType("VIDEO_SMS_UP");
		request.setPhoneNumber(data.get("phone_number"));
		request.setSendTime(data.get("send_time"));
		request.setContent(data.get("content"));
		String signName = data.get("sign_name");
		if (StringUtils.isNotBlank(signName)) {
			// Full-width brackets are removed, e.g. "【Shop】" becomes "Shop".
			signName = signName.replace("【", "").replace("】", "");
		}
		request.setSignName(signName);
		request.setAppKey(data.get("sp_id"));
		request.setDestCode(data.get("dest_code"));
		// A non-numeric task_id throws NumberFormatException, which counts as a failed attempt and
		// is retried; without a task_id the current epoch milliseconds are used.
		long sequenceId = StringUtils.isNotBlank(data.get("task_id"))
				? Long.parseLong(data.get("task_id"))
				: System.currentTimeMillis();
		request.setSequenceId(sequenceId);
		request.setProductInstanceId(pushParamProperties.getProductInstanceId());
		CallbackSmsUpResponse response = client.callbackSmsUp(request);
		logger.info("开始发起推送,序列号:" + data.get("sequence_id") + "推送参数:" + data);
		// A non-OK code is turned into an exception so the retry loop handles it like a transport
		// error.
		if (PUSH_SUCCESS_CODE.equals(response.getResultCode())) {
			return PUSH_SUCCESS_CODE;
		} else {
			throw new RuntimeException("推送失败,状态码:" + response.getResultCode() + ",desc:" + response.getResultMsg());
		}
	}

	/**
	 * 失败重试
	 *
	 * @param data 推送的参数
	 * @param pushKeyMap 推送密钥参数
	 * @return 推送结果,成功为OK,失败为错误信息
	 */
	private String performOperationWithRetry(Map<String, String> data, Map<String, String> pushKeyMap) {
		// At most four calls per record: the first, then up to three retries after 5 s, 15 s and
		// 30 s. The fourth failure returns its message at once, so one record can wait up to 50 s
		// in sleeps alone.
		int attempt = 0;
		while (true) {
			try {
				return startPushService(data, pushKeyMap);
			} catch (Exception e) {
				String errMsg = e.getMessage();
				attempt++;
				if (attempt <= 3) {
					logger.error("Retry #" + attempt + ",sequence_id:" + data.get("sequence_id") + ",err_msg:" + e.getMessage());
					// attempt 1 reads retryTimes[0] = 5, giving 5000 ms; attempt 3 gives 30000 ms.
					long sleepTime = retryTimes.get(attempt - 1) * 1000L;
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException err) {
						logger.error("重试休眠被打断:,sequence_id:" + data.get("sequence_id"), e);
					}
				} else {
					return errMsg;
				}
			}
		}
	}
}
