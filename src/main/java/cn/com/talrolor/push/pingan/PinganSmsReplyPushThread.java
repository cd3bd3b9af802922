/*
 * Polls inbound SMS replies for one sp and pushes them, encrypted, to the sp's reply URL. run
 * calls process every loop_reply_time milliseconds, and process reads up to 200 replies as JSON
 * together with their ids. recv builds the body with createRequestmap and posts it through
 * PinganRequestHttpUtils, retrying up to twice. processResponse updates the reply records once the
 * reply code is 0. Every step reads the shared sp field, which setSp can replace.
 */
package cn.com.talrolor.push.pingan;

import cn.com.talrolor.push.bo.PingAnAccount;
import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.SequeuesHandler;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinganSmsReplyPushThread extends ReplyPushThread {
	private static Logger logger = LoggerFactory.getLogger(PinganSmsReplyPushThread.class);

	private SpInfo sp;

	/**
	 * Pause in milliseconds between rounds, 2000 unless configured.
	 */
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);

	/**
	 * Most replies read in one round.
	 */
	private int returnSize = 200;

	public PinganSmsReplyPushThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		while (!stop && isPushReply()) {
			try {
				process();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(loop_reply_time);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void process() {
		String spId = sp.getId();
		Map<String, String> map = SmsReplyDAO.getPinganReplysToJson(spId, returnSize);
		// A missing map or size entry skips the round; size is parsed as an integer, so it must
		// hold digits.
		if (map != null&& map.get("size") != null) {
			int size = Integer.valueOf(map.get("size"));
			if(size > 0) {
				recv(map, "utf-8");
			}
		}
	}

	/**
	 * Maps each reply to an item with fresh messageId and deliverMsgId values, spNumber set to
	 * spId, and srcId only when a subport exists. The whole item list is then encrypted as JSON
	 * into deliverList. The salt is fetched first, so if that fails the map holds none of these
	 * keys.
	 */
	public JSONObject createRequestmap(String spId, String replys) {
		JSONObject param_map = new JSONObject();
		try {
			Salt salt = PinganGetSaltKeyUtils.getSalt(spId, "");
			param_map.put("saltId", salt.getSaltId());
			param_map.put("requestId",SequeuesHandler.nextId());
			param_map.put("extendedCode",ThreadLocalRandom.current().nextInt(100, 1000)+"");
			JSONArray retList = new JSONArray();
			JSONArray replyArr = JSONObject.parseArray(replys);
			for(int i=0;i<replyArr.size();i++){
				JSONObject ret = new JSONObject();
				JSONObject reply = replyArr.getJSONObject(i);
				String mobileNumber = reply.getString("mobile");
				ret.put("messageId",SequeuesHandler.nextId());
				ret.put("mobileNumber", mobileNumber);
				ret.put("spNumber", spId);
				String callmdn = reply.getString("callmdn");
				String subport = reply.getString("subport");
				//去掉被叫号码末尾与子端口前缀相同的部分
				if(StringUtils.isNotBlank(subport)) {
					ret.put("srcId", subport);
					// Same trimming as for reports. Example: subport 1234 and callmdn 1069012
					// match 12 and leave 10690.
					for (int j = 0; j < subport.length(); j++) {
						String sub = subport.substring(0, subport.length() - j);
						if (callmdn.endsWith(sub)) {
							callmdn = callmdn.substring(0, callmdn.lastIndexOf(sub));
							break;
						}
					}
				}
				ret.put("realSpNumber", callmdn);
				ret.put("smsContent", reply.getString("content"));
				ret.put("deliverMsgId",SequeuesHandler.nextId());
				ret.put("deliverDate", reply.getString("reply_time"));
				retList.add(ret);
			}
			PingAnAccount account = PinganRequestHttpUtils.getAccountBySpId(spId);
			String clientSecret = account.getClientSecret();
			// The key is the salt key followed by the client secret, joined in that order.
			String encrypt = AesBouncyUtil.encrypt(JSON.toJSONString(retList), salt.getSaltKey() + clientSecret);
			logger.info("平安上行推送加密，json：" + JSON.toJSONString(retList) + ",\r\n结果:" + encrypt);
			param_map.put("deliverList",encrypt);
		} catch (Exception e) {
			// Any failure is logged and the map built so far is returned, and recv still posts it.
			logger.error(Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * Returns "0" once a post gets code 0, else "1". A reply other than success is retried after 5
	 * seconds and again after 3 minutes. These waits block this thread, so the next polling round
	 * waits too.
	 */
	public String recv(Map<String, String> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map !=null&& reports_map.size() > 0) {
			String reports = reports_map.get("replys");
			String ids = reports_map.get("ids");
			String url = sp.getReplyUrl();
			JSONObject param_map = createRequestmap(sp.getId(),reports);
			try {
				if (param_map != null) {
					String resp = PinganRequestHttpUtils.post(sp.getId(), url, param_map.toString(), charset);
					result = processResponse(resp,ids);
					if(!"0".equals(result)){
						//处理重试
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
							e.printStackTrace();
						}

						resp = PinganRequestHttpUtils.post(sp.getId(), url, param_map.toString(), charset);
						result = processResponse(resp,ids);
						if(!"0".equals(result)){

							try {
								Thread.sleep(3*60*1000);
							} catch (Exception e) {
								e.printStackTrace();
							}

							resp = PinganRequestHttpUtils.post(sp.getId(), url, param_map.toString(), charset);
							result = processResponse(resp,ids);
						}
					}
					long duration = System.currentTimeMillis()-begin;
					logger.info(Thread.currentThread().getName()+":param_map:"+param_map+",resp:"+resp+" ("+duration+"ms)");
				}

			} catch (Exception e) {
				//处理重试

				try {
					// When a post throws, the same two retries run. The 3-minute retry happens
					// only if the 5-second retry also throws, not if it merely returns a failure
					// code.
					Thread.sleep(5000);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				try {
					String resp = PinganRequestHttpUtils.post(sp.getId(), url, param_map.toString(), charset);
					result = processResponse(resp,ids);
				} catch (Exception e1) {
					e1.printStackTrace();
					try {
						Thread.sleep(3*60*1000);
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					try {
						String resp = PinganRequestHttpUtils.post(sp.getId(), url, param_map.toString(), charset);
						result = processResponse(resp,ids);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}

				long duration = System.currentTimeMillis()-begin;

				logger.error(Thread.currentThread().getName()+":param_map:"+param_map+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
			}

		}
		return result;
	}


	/**
	 * Success is code 0 compared as text, so numeric and string both count. Only then are the
	 * records in ids updated, and a failed update keeps the result at "1".
	 */
	public String processResponse(String resp, String ids) {
		String result = "1";
		JSONObject jsonObject = JSON.parseObject(resp);
		if (jsonObject != null && "0".equals(jsonObject.get("code")+"")) {
			try {
				//结果为成功时更新回复记录
					SmsReplyDAO.updateReplyRecordById(ids);
				result = "0";
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(resp + "_" + e.getMessage(), e);
			}
		}
		return result;
	}

	@Override
	public void close() {
		// A round in progress, including its retry waits, finishes before run sees the flag.
		stop = true;

	}

	@Override
	public boolean isPushReply() {
		// A null or empty reply URL both ends run's loop and keeps it from starting.
		return sp.getReplyUrl() != null && !"".equals(sp.getReplyUrl());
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
