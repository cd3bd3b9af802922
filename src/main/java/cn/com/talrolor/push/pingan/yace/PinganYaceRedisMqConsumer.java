/*
 * Starts thread_size worker threads on construction, all draining one Redis list. Each worker pops
 * messages from the right and posts them, in batches of up to 200, to a report address as UNDELIV
 * reports. Each report keeps the message's sequenceId, spNumber and extendedCode and is stamped
 * with the current time. Failures are only logged, so popped messages are never requeued. add()
 * logs a per-second count of popped messages, and close() sets every worker's stop flag.
 */
package cn.com.talrolor.push.pingan.yace;

import cn.com.talrolor.push.pingan.PinganRequestHttpUtils;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.SequeuesHandler;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinganYaceRedisMqConsumer {

	private static final Logger log = LoggerFactory.getLogger(PinganYaceRedisMqConsumer.class);

	/**
	 * Worker count, 30 unless set.
	 */
	public static int thread_size = SystemMessage.getInteger("pingan_yace_thread_size", 30);
	private static String report_url = SystemMessage.getString("pingan_yace_report_url");

	private String topic;
	private PoolWorker[] poolWorkers;
	private static AtomicInteger atmi = new AtomicInteger();
	/**
	 * The second of the current counting window; 0 means no message has been counted yet.
	 */
	private long lastsendsecond = 0l;

	/**
	 * The topic is assigned before any worker starts, so workers always see it.
	 */
	public PinganYaceRedisMqConsumer(String topic) {
		this.topic = topic;
		poolWorkers = new PoolWorker[thread_size];
		for (int i = 0; i < thread_size; i++) {
			poolWorkers[i] = new PoolWorker();
			poolWorkers[i].start();
		}
	}

	public class PoolWorker extends HookThread {

		@Override
		public void run() {
			while (!stop) {
				try {
					Long len = JedisUtil.llen(0, topic);
					List<String> msgList = new ArrayList<>(200);
					// The length is re-read after each pop, so the loop ends once the list is
					// empty.
					while (!stop && len > 0) {
						String msg = JedisUtil.rpop(0, topic);
						// Blank or null pops are neither counted nor sent.
						if (StringUtils.isNotBlank(msg)) {
							add();
							msgList.add(msg);
						}
						if (msgList.size() == 200) {
							inerHandler(msgList);
							msgList = new ArrayList<>(200);
						}
						len = JedisUtil.llen(0, topic);
					}
					if (!msgList.isEmpty()) {
						inerHandler(msgList);
					}
					// One second idle between drains.
					Thread.sleep(1000);
				} catch (Exception e) {
					log.error("平安压测报告推送失败", e);
				}
			}
		}
	}

	/**
	 * 平安没有给压测提供状态码接口，那就单独给他们推送一个假状态码吧
	 * @param msgList
	 */
	private void inerHandler(List<String> msgList) throws Exception {
		try {
			// 请求具体内容
			Map<String, Object> map = new HashMap<>();
			map.put("requestId", SequeuesHandler.nextId());
			// The top-level extendedCode is a random number from 100 to 999, chosen for each
			// request.
			map.put("extendedCode", ThreadLocalRandom.current().nextInt(100, 1000));// 随机生成
			List<Map<String, Object>> reportList = new ArrayList<>();
			map.put("reportList", reportList);
			String spId = "";
			for (String report : msgList) {
				JSONObject jsonObject = JSON.parseObject(report);
				Map<String, Object> itemMap = new HashMap<>();// 状态码具体内容
				itemMap.put("sequenceId", jsonObject.get("sequenceId"));// 唯一标识
				itemMap.put("resultCodeType", 2);// 状态码类型，1表示成功，2表示失败
				itemMap.put("resultCode", "UNDELIV");// 状态码
				itemMap.put("resultDescription", "UNDELIV");// 状态码描述
				// The post uses the spNumber of the last message in the batch.
				spId = jsonObject.getString("spNumber");
				itemMap.put("spNumber", spId);
				String reportTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
				itemMap.put("reportTime", reportTime);
				String extendedCode = jsonObject.getString("extendedCode");
				if(StringUtils.isNotBlank(extendedCode)) {
					itemMap.put("extendedCode", extendedCode);
				}
				reportList.add(itemMap);
			}
			String resp = PinganRequestHttpUtils.post(spId, report_url, JSON.toJSONString(map), "utf-8");
			JSONObject object = JSONObject.parseObject(resp);
			// A non-"0" response code is only logged; the batch is not retried.
			if (object == null || !"0".equals(object.get("code") + "")) {
				log.info("平安推送失败：{}", resp);
			}
		} catch (Exception e) {
			log.error("平安推送失败：{}", e);
		}
	}

	/**
	 * Sets each worker's stop flag without waiting for the threads to end.
	 */
	public void close() {
		if (null != poolWorkers && poolWorkers.length > 0) {
			for (int i = 0; i < poolWorkers.length; i++) {
				PoolWorker poolWorker = poolWorkers[i];
				poolWorker.close();
			}
		}
	}

	private void add() {
		// Counts pops within one second; when a new second starts, it logs the previous count and
		// restarts at 1. E.g. three pops in second 100 and then one in second 101 log "p_a:3". The
		// counter is static, so all instances share it.
		if (this.lastsendsecond > 0) {
			long currentsecond = System.currentTimeMillis() / 1000;
			if (currentsecond == this.lastsendsecond) {
				atmi.incrementAndGet();
			} else {
				int currentspeed = atmi.get();
				log.info("p_a:" + currentspeed);
				this.lastsendsecond = currentsecond;
				atmi.set(1);
			}
		} else {
			this.lastsendsecond = System.currentTimeMillis() / 1000;
			atmi.set(1);
		}
	}
}
