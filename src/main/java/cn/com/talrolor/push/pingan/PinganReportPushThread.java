/*
 * Polls stored SMS delivery reports for one sp and pushes them as JSON to the sp's report URL. run
 * calls process in a loop. There, findReport reads up to 200 records and flattens them into a
 * semicolon-separated string of comma-separated fields. recvs then turns that string into the
 * request body with createRequestmap, posts it through PinganRequestHttpUtils and, when the reply
 * code is 0, deletes the records it read. Result codes other than DELIVRD are also queued in Redis
 * by pushStatusCode, once per code and sp. Every step reads the shared sp field, which setSp can
 * replace.
 */
package cn.com.talrolor.push.pingan;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.FileIntervalWriter;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.MdnRegexUtil;
import cn.com.talrolor.push.util.MongoDBManager;
import cn.com.talrolor.push.util.SequeuesHandler;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinganReportPushThread extends ReportPushThread {
	private static Logger logger = LoggerFactory.getLogger(PinganReportPushThread.class);

	
	/**
	 * Key prefix of the Redis list, one per sp id, that pushStatusCode feeds with status codes
	 * still to be pushed.
	 */
	private static final String wait_topic_pre = "p_s_code_wait_push_prefix_";
	/**
	 * Redis hash whose fields, the code plus "_" plus the sp id, mark status codes that were
	 * already queued.
	 */
	private static final String pushed_topic = "pingan_status_code_pushed_mq";

	private SpInfo sp;


	/**
	 * Pause in milliseconds between polling rounds, 2000 unless configured.
	 */
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 2000);


	private static String report_succ_path = SystemMessage.getString("report_succ_path");
	private static String report_fail_path = SystemMessage.getString("report_fail_path");

	private FileIntervalWriter succ_writer = new FileIntervalWriter(report_succ_path, "report_succ_");
	private FileIntervalWriter fail_writer = new FileIntervalWriter(report_fail_path, "report_fail_");


	/**
	 * Name of the MongoDB collection that getOType reads for transferred numbers, routingPhone
	 * unless configured.
	 */
	private static String tab = SystemMessage.getString("transer_tab", "routingPhone");
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();

	public PinganReportPushThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		// Checked before each round, so the loop ends when close sets stop or when setSp installs
		// an sp whose report URL is blank, in both cases after the current pause.
		while (!stop && isPushReport()) {
			try {

				// A failure in a round is printed and the loop goes on, so one bad batch does not
				// end the thread.
				process();

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(loop_report_time);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void process() {

		String spId = sp.getId();
			Map<String, Object> map = findReport(spId);
		// size is the count, as text, of the rows written into the reports string; 0 skips the
		// push.
		int size = Integer.valueOf((String) map.get("size"));
			if(size > 0) {
				recvs(map, "utf-8");

			}

	}


	/**
	 * Each record becomes eleven comma-separated fields ended by ';', in this order: sn or taskid,
	 * arrive_time, mdn, spid, desc, size, num, oType, callmdn, taskid, sendtime. createRequestmap
	 * reads them by position, so the two orders must match.
	 */
	public Map<String, Object> findReport(String spId) {
		Map<String, Object> map = new HashMap<String, Object>();
			try {
				long begintime = System.currentTimeMillis();
				StringBuffer buff = new StringBuffer();
				logger.info("findReport sp:" + spId);
				List<DBObject> list = SmsReportDAO.getReportsLimit(spId, 200);


				long end = System.currentTimeMillis();

				int n = 0;

				// With no rows only size 0 is set, so process does not call recvs.
				if (list != null && list.size() > 0) {

					logger.info(spId + ",report size:" + list.size() + "(" + (end - begintime) + "ms)");

					for (int i = 0; i < list.size(); i++) {
						DBObject obj = list.get(i);
						try {
							String mdn = (String) obj.get("MDN");
							String spid = (String) obj.get("SPID");
							String taskid = (String) obj.get("TASKID");
							String sn = (String) obj.get("SN");
							String desc = (String) obj.get("DESC");
							String arrive_time = (String) obj.get("ARRIVE_TIME");
							String size = (String) obj.get("SIZES");
							String num = (String) obj.get("NUM");
							String callmdn = (String) obj.get("CALLMDN");
							String sendtime = (String) obj.get("SENDTIME");

							String oType = getOType(mdn);

							// A record without a serial number puts its task id in field 0.
							if(sn == null || sn.isEmpty()) {
								buff.append(taskid);
							} else {
								buff.append(sn);
							}
							buff.append(",");

							// StringBuffer appends a null value as the text null, which is why
							// createRequestmap checks sendtime for that text.
							buff.append(arrive_time);
							buff.append(",");
							buff.append(mdn);
							buff.append(",");
							buff.append(spid);
							buff.append(",");
							buff.append(desc);
							buff.append(",");
							buff.append(size);
							buff.append(",");
							buff.append(num);
							buff.append(",");
							buff.append(oType);
							buff.append(",");
							buff.append(callmdn);
							buff.append(",");
							buff.append(taskid);
							buff.append(",");
							buff.append(sendtime);
							buff.append(";");

							// A record that throws before this point is not counted, yet it stays
							// in list, which is handed on for deletion.
							n++;

						} catch (Exception e) {
							e.printStackTrace();

						}
					}
					map.put("reports", buff.toString());
					map.put("list", list);
					map.putAll(getStutas(list));
				}
				map.put("size", String.valueOf(n));

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
			}
		return map;
	}



	/**
	 * Builds the JSON body with a random three-digit extendedCode (100 to 999) and one item per
	 * report. A report that fails to parse is logged and left out, and the items of the others are
	 * still sent.
	 */
	public  String createRequestmap(String reports) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requestId",SequeuesHandler.nextId());
		map.put("extendedCode",ThreadLocalRandom.current().nextInt(100,1000)+"");
		List<Map<String, Object>> reportList = new ArrayList<>();
		map.put("reportList",reportList);
		try {

			String[] reportSplit = reports.split(";");
			for(String report : reportSplit){
				try {
					if(report != null && report.length() > 0) {
						String res[] = report.split(",");
						Map<String, Object> itemMap = new HashMap<>();

						String sn = res[0];
						// res[5] 短信条数
						String size = res[5];
						try {
							//长短信按 res[6] 的序号从缓存中取出对应的序列号
							if(!"1".equals(size)){
								// Example: a cache value of s0,s1,s2 with num 1 gives s1. A blank
								// cache value keeps sn, and a failure here is only logged and
								// keeps sn.
								int num = Integer.parseInt(res[6]);
								String snStr = JedisUtil.get("p_a_sp_num:" + sn);
								if(StringUtils.isNotBlank(snStr)) {
									sn = snStr.split(",")[num];
								}
							}
						} catch (Exception e) {
							logger.error("长短信报告序列号恢复出错，sn:" + sn, e);
						}

						itemMap.put("sequenceId", sn);
						// Type 2 is the default. Only DELIVRD switches it to 1 and adds the
						// gateway, source and submit time fields.
						itemMap.put("resultCodeType", 2);
						String resultCode = res[4];
						itemMap.put("resultCode", resultCode);
						if("DELIVRD".equals(resultCode)) {
							itemMap.put("resultCodeType", 1);
							itemMap.put("gatewayType", res[7]);
							String callmdn = res[8];
							//序列号格式 序号|扩展码_子端口，取最后一个 _ 之后的子端口
							String subport = "";
							// Example: sn A1|88_12 gives subport 12. An sn without both | and _
							// gives an empty srcId.
							if(sn.contains("|") && sn.contains("_")) {
								subport = sn.substring(sn.lastIndexOf("_") + 1);
							}
							itemMap.put("srcId", subport);
							//去掉主叫号码末尾与子端口前缀相同的部分
							if(StringUtils.isNotBlank(subport)) {
								// Tries the whole subport, then ever shorter prefixes of it, and
								// cuts the first one found at the end of callmdn. Example: subport
								// 1234 and callmdn 1069012 skip 1234 and 123, match 12 and leave
								// 10690.
								for (int j = 0; j < subport.length(); j++) {
									String sub = subport.substring(0, subport.length() - j);
									if (callmdn.endsWith(sub)) {
										callmdn = callmdn.substring(0, callmdn.lastIndexOf(sub));
										break;
									}
								}
							}
							itemMap.put("realSpNumber", callmdn);
							// Prefers sendtime as yyyyMMddHHmmss. When it is missing, the first 12
							// characters of the task id are read as yyMMddHHmmss. A value that does
							// not parse throws, which leaves this report out.
							if(StringUtils.isNotBlank(res[10]) && !"null".equals(res[10])){
								String submitTime = res[10];
								itemMap.put("submitTime", DateFormatUtils.format(DateUtils.parseDate(submitTime, new String[]{"yyyyMMddHHmmss"}), "yyyy-MM-dd HH:mm:ss"));
							} else {
								String submitTime = res[9].substring(0, 12);
								itemMap.put("submitTime", DateFormatUtils.format(DateUtils.parseDate(submitTime, new String[]{"yyMMddHHmmss"}), "yyyy-MM-dd HH:mm:ss"));
							}

						} else {
							// Any other result code is queued for this sp through pushStatusCode,
							// at most once per code.
							pushStatusCode(res, resultCode);
						}

						itemMap.put("resultDescription", resultCode);
						itemMap.put("spNumber", res[3]);
						String arrive_time = res[1];
						// arrive_time must be yyyyMMddHHmmss; otherwise parseDate throws and this
						// report is left out.
						String reportTime = DateFormatUtils.format(DateUtils.parseDate(arrive_time, new String[]{"yyyyMMddHHmmss"}), "yyyy-MM-dd HH:mm:ss");
						itemMap.put("reportTime", reportTime);
						//拆出扩展码，序列号只保留 | 之前的部分
						if (sn.contains("|")&& sn.contains("_")) {
							String extendedCode = sn.substring(sn.indexOf("|") + 1, sn.lastIndexOf("_"));
							String[] split = sn.split("\\|");
							sn = split[0];
							itemMap.put("sequenceId", sn);
							itemMap.put("extendedCode", extendedCode);
						}
						reportList.add(itemMap);

					}
				} catch (Exception e) {
					// a report that cannot be read is left out, and the rest still go
					logger.error("pingan report skipped:" + report, e);
				}
			}

		} catch (Exception e) {
			// Reached only when the split itself fails, for example when reports is null; the body
			// built so far is still returned.
			logger.error(Thread.currentThread().getName()+":param_map:"+JSON.toJSONString(map)+",resp:"+e.getMessage(),e);

		}

		return JSON.toJSONString(map);

	}

	/**
	 * The hash field is set before the list push, and the method is synchronized on this thread
	 * object, so calls from this instance do not interleave between the check and the push.
	 */
	private synchronized void pushStatusCode(String[] res, String resultCode) {
		String field = resultCode + "_" + sp.getId();
		String hget = JedisUtil.hget(pushed_topic, field);
		//判断是否推送过，如果没有才推送
		if(StringUtils.isBlank(hget)) {

			JedisUtil.hset(pushed_topic, field, "1");
			Map<String, String> pushMap = new HashMap<>();
			pushMap.put("code", resultCode);
			// res[7] is the operator type that getOType worked out in findReport.
			pushMap.put("otype", res[7]);
			pushMap.put("spId", sp.getId());
			JedisUtil.lpush(wait_topic_pre + sp.getId(), JSON.toJSONString(pushMap));
		}
	}

	/**
	 * With number transfer on (isOpenTransfer 1) and a row for mdn in the collection, returns that
	 * row's new_otype parsed as an integer, so "02" becomes "2". Otherwise the MdnRegexUtil result
	 * is mapped 1 to 2, 2 to 1 and 3 to 6, and any other value is returned as is.
	 */
	public String getOType(String mdn){
		int isOpenTransfer = sp.getIsOpenTransfer();
		if(isOpenTransfer == 1){
			DBObject dbObject = new BasicDBObject();
			dbObject.put("mdn",mdn);
			MongoDBManager manager = MongoDBManager.getInstance();
			DBObject dbobj = manager.findOne(tab,dbObject);
			if(dbobj!=null){
				Integer otype = Integer.parseInt(((String) dbobj.get("new_otype")));
				return String.valueOf(otype);
			}
		}
		int otype = mdnRegexUtil.isValid(mdn);

		//运营商类型转换为推送使用的编码
		if (1 == otype) {
			otype = 2;
		} else if (2 == otype) {
			otype = 1;
		} else if (3 == otype) {
			otype = 6;
		}

		return String.valueOf(otype);
	}


	/**
	 * Returns "0" only when processResponses saw code 0 and the delete succeeded, else "1". A
	 * failed post or parse is logged and leaves the records unread by the delete, so they remain
	 * for a later round.
	 */
	public String recvs(Map<String, Object> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			String reports = (String) reports_map.get("reports");
			List<DBObject> ids = (List<DBObject>) reports_map.get("list");
			String params = createRequestmap(reports);

			try {
				// createRequestmap always returns a JSON string, so this check holds whenever it
				// returns.
				if (StringUtils.isNotBlank(params)) {
					String url = sp.getReportUrl();
					String resp = PinganRequestHttpUtils.post(sp.getId(), url, params, charset);
					result = processResponses(resp, ids);
					long duration = System.currentTimeMillis() - begin;
					logger.info(Thread.currentThread().getName() + ":param_map:" + params + ",resp:" + resp + " (" + duration + "ms)");
				}
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				logger.error(Thread.currentThread().getName() + ":param_map:" + params + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			logger.info("本次推送，sp:" + sp.getId() + ",faill:" + reports_map.get("fail") + ",succ:" + reports_map.get("succ") + ",\t推送结果（0：成功）:" + result);
		}
		return result;
	}


	/**
	 * The code is compared as text, so both 0 and "0" count as success. Only then are the records
	 * in ids deleted, and a failed delete keeps the result at "1".
	 */
	public  String processResponses(String resp, List<DBObject> ids) {

		String result = "1";
		JSONObject jsonObject = JSON.parseObject(resp);
		if (jsonObject != null && "0".equals(jsonObject.get("code")+"")) {
			try {
				SmsReportDAO.deleteReportMongo(ids);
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
		stop = true;

	}

	@Override
	public boolean isPushReport() {
		// A null or empty report URL both ends run's loop and keeps it from starting.
		return sp.getReportUrl() != null && !"".equals(sp.getReportUrl());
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
