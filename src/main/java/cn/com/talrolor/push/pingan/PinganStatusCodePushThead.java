/*
 * Drains per-account Redis lists of status-code messages in batches of up to 200, adds each code's
 * reason looked up through ChannelErrcodeDao, and posts each batch as JSON to a push address. The
 * run loop reads the account list every minute, pops each account's wait list from the right, and
 * pushes the messages of any failed batch back on the left for the next round. postPush makes up
 * to three attempts and, on success, records DELIVRD keys in a Redis hash. An hourly InitSuccess
 * task reads that hash to send a DELIVRD push to accounts not yet recorded. Calling close() ends
 * the loop at its next check of the stop flag, and the scheduler is then shut down.
 */
package cn.com.talrolor.push.pingan;

import cn.com.talrolor.push.bo.PingAnAccount;
import cn.com.talrolor.push.context.PingAnContext;
import cn.com.talrolor.push.dao.ChannelErrcodeDao;
import cn.com.talrolor.push.pingan.yace.HookThread;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.SequeuesHandler;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinganStatusCodePushThead extends HookThread {

	private static final Logger log = LoggerFactory.getLogger(PinganStatusCodePushThead.class);

	/**
	 * The wait list key is this prefix plus the spId, e.g. spId "1001" gives
	 * "p_s_code_wait_push_prefix_1001".
	 */
	private static final String wait_topic_pre = "p_s_code_wait_push_prefix_";
	/**
	 * Redis hash whose fields are "code_spId" keys for DELIVRD codes already pushed with success.
	 */
	private static final String pushed_topic = "pingan_status_code_pushed_mq";
	/**
	 * Looked up first in Redis, then in the system settings.
	 */
	private static final String status_pushUrl_key = "pingan_status_code_push_url";

	private ChannelErrcodeDao channelErrcodeDao = new ChannelErrcodeDao();

	@Override
	public void run() {
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		// The first InitSuccess run comes after one minute, then one hour after each run ends.
		scheduler.scheduleWithFixedDelay(new InitSuccess(), 1, 60, TimeUnit.MINUTES);
		while (!stop) {
			try {
				List<PingAnAccount> pingAnAccounts = JedisUtil.lRange(PingAnContext.PING_AN_ACCOUNT, 0, -1,
						PingAnAccount.class);
				// Duplicate spIds collapse to the last account in list order, so each account's
				// list is drained once per round.
				Map<String, PingAnAccount> result = pingAnAccounts.stream().collect(Collectors
						.toMap(PingAnAccount::getSpId, Function.identity(), (key1, key2) -> key2));
				for (String spId : result.keySet()) {
					String wait_topic = wait_topic_pre + spId;
					Long len = JedisUtil.llen(0, wait_topic);
					List<String> msgList = new ArrayList<>(200);
					List<String> failed = new ArrayList<>();
					// The length is re-read after every pop, so the loop ends when the list is
					// empty, even if other consumers take messages.
					while (!stop && len > 0) {
						String msg = JedisUtil.rpop(0, wait_topic);
						// another consumer may have taken the last message
						if (msg != null) {
							msgList.add(msg);
						}
						if (msgList.size() == 200) {
							if (!inerHandler(msgList)) {
								failed.addAll(msgList);
							}
							msgList = new ArrayList<>(200);
							// Pause between full batches.
							Thread.sleep(500);
						}
						len = JedisUtil.llen(0, wait_topic);
					}
					// Sends the remaining batch of fewer than 200 messages.
					if (!msgList.isEmpty() && !inerHandler(msgList)) {
						failed.addAll(msgList);
					}
					// the messages of a batch that failed go back to the queue for the next round
					for (String msg : failed) {
						JedisUtil.lpush(0, wait_topic, msg);
					}
				}
				// One minute between rounds; an exception skips this wait and starts the next
				// round at once.
				Thread.sleep(1000 * 60);
			} catch (Exception e) {
				log.error("平安状态码信息推送失败", e);
			}
		}
		// Only reached once stop is set.
		scheduler.shutdown();
	}



	/**
	 * Returns false when the batch could not be pushed, so that its messages are kept.
	 */
	private boolean inerHandler(List<String> msgList) {
		try {
			// Builds a quoted, comma-separated code list; codes A1 and B2 give ",'A1','B2'", and
			// substring(1) drops the leading comma.
			StringBuffer sb = new StringBuffer();
			for (String s : msgList) {
				JSONObject object = JSON.parseObject(s);
				sb.append(",").append("'"+object.getString("code")+"'");
			}
			// Maps each code to its stored reason string, which has the form
			// "description_solution".
			Map<String, String> errcodeReasonMap = channelErrcodeDao.getErrcodeReason(sb.substring(1));
			// 请求具体内容
			Map<String, Object> map = new HashMap<>();
			map.put("requestId", SequeuesHandler.nextId());
			List<Map<String, Object>> statusList = new ArrayList<>();
			map.put("resultCodeList", statusList);
			// The spId of the last message in the batch is the one used for the post.
			String spId = "";
			List<String> pushKeys = new ArrayList<>();
			for (String s : msgList) {
				JSONObject object = JSON.parseObject(s);
				spId = object.getString("spId");
				String resultCode = object.getString("code");
				String gatewayType = object.getString("otype");
				// The "code_spId" format matches the fields of the pushed hash.
				pushKeys.add(resultCode + "_" + spId);
				Map<String, Object> itemMap = new HashMap<>();// 状态码具体内容
				// Only DELIVRD counts as success (type 1); every other code is type 2.
				if ("DELIVRD".equals(resultCode)) {
					itemMap.put("resultCodeType", 1);
				} else {
					itemMap.put("resultCodeType", 2);
				}
				itemMap.put("resultCode", resultCode);
				itemMap.put("gatewayType", gatewayType);
				String value = errcodeReasonMap.get(resultCode);
				if(StringUtils.isNotBlank(value)){
					// E.g. "abcdefghij_x" gives the description "abcdefgh" and the solution "x",
					// since each part is cut to its first 8 characters.
					String[] ss = value.split("_");
					itemMap.put("resultDescription", ss[0].length()>8 ? ss[0].substring(0, 8):ss[0]);
					// a reason stored without a solution part sends none
					if (ss.length > 1) {
						itemMap.put("solution", ss[1].length()>8 ? ss[1].substring(0, 8):ss[1]);
					}
				}
				statusList.add(itemMap);
			}
			// The post result decides whether the caller requeues the batch.
			return postPush(pushKeys, JSON.toJSONString(map), spId);
		} catch (Exception e) {
			log.error("平安推送失败：{}", e);
			// Parse or lookup errors also count as failure, so the messages are requeued.
			return false;
		}
	}

	/**
	 * Returns false when the push failed after its retries.
	 */
	private boolean postPush(List<String> pushKeys, String body, String spId) throws Exception {
		// A Redis value takes precedence over the system setting.
		String statusPushUrl = JedisUtil.get(status_pushUrl_key);
		if (StringUtils.isBlank(statusPushUrl)) {
			statusPushUrl = SystemMessage.getString(status_pushUrl_key, "");
		}
		if (StringUtils.isBlank(statusPushUrl)) {
			log.info("平安状态信息推送报告地址为空");
			// With no address, the batch counts as sent and is dropped, not requeued.
			return true;
		}
		String resp = PinganRequestHttpUtils.post(spId, statusPushUrl, body, "utf-8");
		JSONObject object = JSONObject.parseObject(resp);
		// Success means the response's "code" reads as "0" once turned to text, so both a numeric
		// 0 and the string "0" pass; a null response object fails.
		if (object == null || !"0".equals(object.get("code") + "")) {
			try {
				// A retry comes after 5 seconds and a last one after 3 minutes, blocking the
				// calling thread meanwhile.
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			resp = PinganRequestHttpUtils.post(spId, statusPushUrl, body, "utf-8");
			object = JSONObject.parseObject(resp);
			if (object == null || !"0".equals(object.get("code") + "")) {
				try {
					Thread.sleep(60 * 3 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				resp = PinganRequestHttpUtils.post(spId, statusPushUrl, body, "utf-8");
				object = JSONObject.parseObject(resp);
			}
		}
		if (object != null && "0".equals(object.get("code") + "")) {
			for (String key : pushKeys) {
				log.info(key + ",状态码推送成功");
				// The code is the part before the first underscore of "code_spId".
				String resultCode = key.split("_")[0];
				if (StringUtils.equals("DELIVRD", resultCode)) {// 如果是 DELIVRD就存储redis
					// Only DELIVRD keys are recorded; InitSuccess reads them to skip accounts.
					JedisUtil.hset(pushed_topic, key, "1");
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 对尚未推送过 DELIVRD 的账号，给他们推送一条 DELIVRD
	 */
	public class InitSuccess implements Runnable {
		@Override
		public void run() {
			try {
				List<PingAnAccount> pingAnAccounts = JedisUtil.lRange(PingAnContext.PING_AN_ACCOUNT, 0, -1,
						PingAnAccount.class);
				Map<String, PingAnAccount> result = pingAnAccounts.stream().collect(Collectors
						.toMap(PingAnAccount::getSpId, Function.identity(), (key1, key2) -> key2));

				for (String spId : result.keySet()) {
					// 请求具体内容
					Map<String, Object> map = new HashMap<>();
					map.put("requestId", SequeuesHandler.nextId());
					List<Map<String, Object>> statusList = new ArrayList<>();
					map.put("resultCodeList", statusList);
					String resultCode = "DELIVRD";
					// Skips accounts whose "DELIVRD_spId" field is already set; a successful post
					// below sets it, so each account gets this push until one succeeds.
					if (StringUtils.isNotBlank(JedisUtil.hget(pushed_topic, resultCode + "_" + spId))) {
						continue;
					}
					// One DELIVRD item for each of the gateway types 1, 2 and 6 goes into a single
					// request.
					String[] gatewayTypes = { "1", "2", "6" };
					for (String gatewayType : gatewayTypes) {
						Map<String, Object> itemMap = new HashMap<>();// 状态码具体内容
						itemMap.put("resultCodeType", 1);
						itemMap.put("resultCode", resultCode);
						itemMap.put("gatewayType", gatewayType);
						itemMap.put("resultDescription", "发送成功");
						statusList.add(itemMap);
					}
					// The result is ignored; after a failed post the hash field stays unset, so
					// the next hourly run tries again.
					postPush(Arrays.asList(resultCode + "_" + spId), JSON.toJSONString(map), spId);
				}
			} catch (Exception e) {
				log.error("平安推送失败：{}", e);
			}
		}
	}

	/**
	 * Prints the UTF-8 byte length of a sample string and its first 8 characters, the same cut
	 * used for resultDescription and solution.
	 */
	public static void main(String[] args) {
		String s = "内容含有违禁词123哈哈";
		System.err.println(s.getBytes(StandardCharsets.UTF_8).length);
		System.err.println(s.length() > 8 ? s.substring(0, 8) : s);
	}
}
