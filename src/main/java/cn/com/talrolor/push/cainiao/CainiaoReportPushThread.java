/*
 * Every loop_report_time ms, loads up to 1000 pending status reports for one SP account and posts
 * each record on its own as a signed JSON body to a partner endpoint. The account's report URL
 * field carries JSON config (spId, loginName, apiPwd, reportUrl), optionally prefixed by "http".
 * For each record recvs renames store fields to the partner's names, getSign signs the sorted map
 * with apiPwd, and the result is posted. processResponses removes the record once a non-empty JSON
 * response arrives and, when its code is not "0", copies it into the api_sms_arrive_again
 * collection.
 */
package cn.com.talrolor.push.cainiao;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下行状态报告推送线程
 *
 */
public class CainiaoReportPushThread extends ReportPushThread {

	private static Logger logger = LoggerFactory.getLogger(CainiaoReportPushThread.class);

	/**
	 * Collection that receives reports whose push came back with a code other than "0".
	 */
	private static final String MONGO_DB_NAME_INSERT = "api_sms_arrive_again";

	// 休息时长 毫秒
	private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 60000);

	SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 状态报告推送线程 主程序
	 * 
	 * @param sp SP账号实体
	 */
	public CainiaoReportPushThread(SpInfo sp) {
		this.sp = sp;
	}

	/**
	 * 启动线程，定时执行推送 判断条件：直到线程被人工停止或 未配置推送地址时，则停止此线程
	 */
	@Override
	public void run() {

		// Rechecked each cycle; errors from process are logged and the loop continues after the
		// sleep.
		while (!stop && isPushReport()) {

			try {
				process();
			} catch (Exception e) {
				logger.error("菜鸟 report process error:" + e.getMessage(), e);
			}
			try {
				Thread.sleep(loop_report_time);
			} catch (Exception e) {
				logger.error(loop_report_time + ",菜鸟 report process error:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 具体处理业务
	 */
	public void process() {

		// 1.从数据库取状态报告
		String spId = sp.getId();
		List<DBObject> list = findReport(spId);
		logger.info("菜鸟 report推送 待推送数据:" + list.size() + "条");
		if (list.size() > 0) {

			recvs(list, "utf-8");
		}
	}

	/**
	 * 从指定表中查询需要推送的状态报告记录
	 * 
	 * @param spId SP账号
	 * @return 需要推送的记录，查询异常时为null
	 */
	public List<DBObject> findReport(String spId) {
		try {
			long begintime = System.currentTimeMillis();
			logger.info("findReport sp:" + spId);

			// The batch limit is fixed at 1000 here.
			List<DBObject> list = SmsReportDAO.getReportsLimit(spId, 1000);
			long end = System.currentTimeMillis();
			if (list != null && list.size() > 0) {
				logger.info(spId + ",report size:" + list.size() + "(" + (end - begintime) + "ms)");
			}
			return list;
		} catch (Exception e) {
			logger.error("findReport sp:" + spId + "_" + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 推送状态报告到对端地址
	 * 
	 * @param reports 需要推送的状态报告记录
	 * @param charset     编码
	 */
	public void recvs(List<DBObject> reports, String charset) {

		String url = sp.getReportUrl();
		if (StringUtil.isNullOrEmpty(url)) {
			logger.info("菜鸟 report推送 推送配置信息为空！");
			return;
		}
		// Removes a leading "http" so a stored value like http{...} parses as JSON; a parse
		// failure logs and skips the whole batch.
		if (url.startsWith("http")) {
			url = url.substring(4);
		}
		JSONObject keyInfo;
		try {
			keyInfo = JSONObject.parseObject(url);
		} catch (Exception e) {
			logger.error("菜鸟 report推送 推送配置信息格式错误！url");
			return;
		}
		String spId = keyInfo.getString("spId");
		String loginName = keyInfo.getString("loginName");
		String apiPwd = keyInfo.getString("apiPwd");
		String reportUrl = keyInfo.getString("reportUrl");

		String supplier = spId + "@@" + loginName;

		Iterator<DBObject> its = reports.iterator();
		while (its.hasNext()) {
			DBObject obj = its.next();
			try {
				TreeMap<String, String> map = new TreeMap<String, String>();
				String mdn = (String) obj.get("MDN");
				String taskid = (String) obj.get("TASKID");
				String desc = (String) obj.get("DESC");
				String arrive_time = (String) obj.get("ARRIVE_TIME");
				String sendTime = (String) obj.get("SENDTIME");
				String result = (String) obj.get("RESULT");
				String size = (String) obj.get("SIZES");
				String sn = (String) obj.get("SN");
				String callmdn = (String) obj.get("CALLMDN");

				map.put("phoneNumber", mdn);
				// Store times in yyyyMMddHHmmss become yyyy-MM-dd HH:mm:ss; text that fails to
				// parse becomes an empty string.
				map.put("sendTime", formartTime(sendTime));
				map.put("reportTime", formartTime(arrive_time));
				// RESULT "0" means delivered and sets success to "true"; errCode carries the raw
				// code either way.
				if (result.equals("0")) {
					map.put("success", "true");
				} else {
					map.put("success", "false");
				}
				map.put("errCode", result);
				map.put("errMsg", desc);
				map.put("smsSize", size);
				map.put("bizId", taskid);

				// SN packs requestId, upCode and extend separated by "%;%": "r%;%u%;%e" gives r, u
				// and e, while "r%;%u" gives r, u and an empty extend.
				String[] temp = sn.split("%;%");
				if (temp.length > 2) {
					map.put("requestId", temp[0]);
					map.put("upCode", temp[1]);
					map.put("extend", temp[2]);
				} else {
					map.put("requestId", temp[0]);
					map.put("upCode", temp[1]);
					map.put("extend", "");
				}

				map.put("senderId", callmdn);
				long t = System.currentTimeMillis();
				map.put("supplier", supplier);
				map.put("timestamp", t + "");
				map.put("method", "MD5");

				// Signed while success is still the string "true" or "false"; the signature itself
				// is added afterwards and is not covered.
				String signature = getSign(map, apiPwd);
				map.put("signature", signature);

				long begin = System.currentTimeMillis();

				// Round-trips through JSON so success becomes a boolean; the JSON text of either
				// form is true or false, matching what was signed.
				JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(map));
				if (result.equals("0")) {
					jsonObject.put("success", true);
				} else {
					jsonObject.put("success", false);
				}

				logger.info("菜鸟 spId:" + sp.getId() + ",reportUrl:" + reportUrl + ",param:" + jsonObject);

				// Any exception for one record is logged and the loop moves on to the next; that
				// record is not deleted because processResponses was not reached.
				String resp = HttpClientUtil.post(reportUrl, jsonObject.toJSONString(), charset);
				// 处理推送返回结果
				processResponses(resp, obj);
				long end = System.currentTimeMillis();
				logger.info("菜鸟 spId:" + sp.getId() + ",reportUrl:" + reportUrl + ",param:" + map + ",resp:" + resp
						+ ",t:" + (end - begin) + "(ms)");

			} catch (Exception e) {
				logger.error(Thread.currentThread().getName() + ":菜鸟 report推送异常！" + e.getMessage(), e);
			}
		}

	}

	/**
	 * Entries with an empty key or a null value are left out, as the JSON body leaves out a null
	 * value.
	 */
	private String getSign(TreeMap<String, String> treeMap, String sendKey) {
		String result = "";

		try {
			StringBuilder sb = new StringBuilder();
			Iterator<String> it = treeMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (!StringUtils.isEmpty(key) && treeMap.get(key) != null) {
					sb.append("&").append(specialUrlEncode(key)).append("=").append(specialUrlEncode(treeMap.get(key)));
					// The digest is rebuilt after each included key, so the final result covers
					// the full string; with apiPwd k and fields a=1 and b=x y, the hashed text is
					// k followed by a%3D1%26b%3Dx%2By.
					String body = sendKey + specialUrlEncode(sb.substring(1));
					byte[] md5 = DigestUtils.md5(body);
					result = Base64.getEncoder().encodeToString(md5);
				}
			}

		} catch (Exception e) {
			logger.error("菜鸟 report 生成签名异常！" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Form encoding: spaces become "+", and the "=" and "&" joiners are escaped when the joined
	 * string is encoded again.
	 */
	private String specialUrlEncode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");

	}

	/**
	 * A null or empty response deletes nothing, and a response that fails to parse as JSON throws
	 * before anything is deleted or copied.
	 */
	public void processResponses(String resp, DBObject report) {
		try {
			if (!StringUtil.isNullOrEmpty(resp)) {
				JSONObject jsonObject = JSONObject.parseObject(resp);
				String code = jsonObject.getString("code");
				// 删除该条状态报告推送记录
				List<DBObject> list = new ArrayList<DBObject>();
				list.add(report);
				// Deletion comes first; if it throws, the copy into api_sms_arrive_again is not
				// written.
				SmsReportDAO.deleteReportMongo(list);

				if (!"0".equals(code)) {// 推送失败，记录到 api_sms_arrive_again
					SmsReportDAO.insertBatchReportFail(MONGO_DB_NAME_INSERT, list);
				}
			}
		} catch (Exception e) {

			logger.error(resp + "_" + e.getMessage(), e);
		}

	}

	/**
	 * Same conversion as in the send path: yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss, with an empty
	 * string after a parse error.
	 */
	private String formartTime(String time) {
		Date date = null;
		String formattedDate = "";
		try {
			date = inputFormat.parse(time);
			formattedDate = outputFormat.format(date);
		} catch (ParseException e) {
			logger.error("时间格式转换异常！" + e.getMessage(), e);
		}

		return formattedDate;

	}

}
