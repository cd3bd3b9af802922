/*
 * Pushes delivery reports for one SP to its report URL as signed JSON until close sets stop or the
 * URL is blank. run calls process and then pauses; process repeatedly fetches a batch with
 * findJSONReport and sends it with recvs. findJSONReport builds the request from records fetched
 * through SmsReportDAO, deletes records that have no usable SN and queues records that fail to
 * convert to api_sms_arrive_again. processResponses passes accepted ids to deleteReportMongo and
 * queues rejected or unanswered ids to api_sms_arrive_again.
 */
package cn.com.talrolor.push.zhongyuanxiaojing;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReportDAO;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.MongoDBManager;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZhongYuanReportPushJSONThread extends ReportPushThread  {

	private static Logger logger = LoggerFactory.getLogger(ZhongYuanReportPushJSONThread.class);

    /**
     * Every method reads the SP id, password and report URL from this field; setSp replaces it for
     * later passes.
     */
    private SpInfo sp;

    /**
     * Pause in milliseconds between passes, default 1000.
     */
    private static int loop_report_time = SystemMessage.getInteger("loop_report_time", 1000);

	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
    /**
     * Limit passed to getReportsLimit; process treats a batch of exactly this size as a sign that
     * more records may be waiting.
     */
    private int returnSize = 1;

    public ZhongYuanReportPushJSONThread(SpInfo sp) {
        this.sp = sp;
    }

    @Override
    public void run() {
        while (!stop) {
            if(isPushReport()){
                try {
                    process();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(loop_report_time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                break;
            }
        }
    }

    public void process(){
        String spId = sp.getId();

		Map<String, Object> map = findJSONReport(spId);

		// If findJSONReport failed before setting "size", the cast yields null and Integer.valueOf
		// throws; run logs this and pauses.
		int size = Integer.valueOf((String)map.get("size"));

		// Keep fetching while a full batch of returnSize came back. A shorter batch means the
		// queue is drained, and it is pushed once below. size counts only records with a usable
		// SN, so skipped records shorten a batch. A batch that is not accepted ends the round until
		// after the pause.
		while (!stop && size > 0 && size == returnSize) {
			if (!"0".equals(recvs(map, "utf-8"))) {
				return;
			}
			map = findJSONReport(spId);
			size = Integer.valueOf((String)map.get("size"));
		}
		// After the loop, a positive size remains only if it differs from returnSize or stop was
		// set. With returnSize 1 only the second case applies, and that batch is still pushed.
		if (size>0) {
			recvs(map, "utf-8");
		}
    }

    /**
     * Builds one request body: a header with apiCd REPORT001 and fields copied from the record's
     * SN, holding data with loginName, sign, timestamp and reportList. header and data are shared
     * across records, so with several records their fields come from the last valid one. "reports"
     * and "ids" are set only when records were found; "size" is set whenever the fetch succeeds.
     */
    public Map<String, Object> findJSONReport(String spId) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			long begintime = System.currentTimeMillis();
			logger.info("findReport sp:"+spId);
			List<DBObject> listShort = SmsReportDAO.getReportsLimit(spId,returnSize);
			long end = System.currentTimeMillis();
			int n = 0;
			if (listShort != null && listShort.size() > 0){
				logger.info(spId + ",report size:" + listShort.size() + "("+ (end - begintime) + "ms)");
				StringBuffer ids = new StringBuffer();
				StringBuffer skipped = new StringBuffer();
				JSONArray array = new JSONArray();
				JSONObject header = new JSONObject();
				JSONObject data = new JSONObject();
				for (int i = 0; i < listShort.size(); i++) {
					DBObject obj = listShort.get(i);
					try {
						String id = obj.get("_id").toString();
						String mdn = (String) obj.get("MDN");
						String result = (String) obj.get("RESULT");
						String callmdn = (String) obj.get("CALLMDN");
						String desc = (String) obj.get("DESC");
						String arrive_time = (String) obj.get("ARRIVE_TIME");
						String[] parsePatterns = {"yyyyMMddHHmmss"};
						String sn = (String) obj.get("SN");
						// The SN must be non-blank valid JSON, since flowId, sysId, timestamp,
						// channelNo, version and msgId are all read from it.
						if (StringUtils.isNotBlank(sn) && StringUtil.isValidJson(sn)){
							JSONObject head = JSONObject.parseObject(sn);
							header.put("apiCd","REPORT001");
							header.put("flowId",head.getString("flowId"));
							header.put("sysId",head.getString("sysId"));
							header.put("timestamp",head.getString("timestamp"));
							header.put("channelNo",head.getString("channelNo"));
							header.put("version",head.getString("version"));
							data.put("loginName", spId);
							long currentTimeMillis = System.currentTimeMillis();
							StringBuffer str = new StringBuffer();
							// For SP id S, time T and password P, the sign is MD5(S + T + MD5(P)),
							// and the same T is sent as data.timestamp.
							str.append(spId).append(currentTimeMillis).append(MD5Util.getMD5(sp.getPwd()));
							String md5 = MD5Util.getMD5(str.toString());
							data.put("sign", md5);
							data.put("timestamp", currentTimeMillis);
							String	msgId = head.getString("msgId");
							JSONObject report = new JSONObject();
							report.put("msgId",msgId);
							report.put("mobile", mdn);
							report.put("exterDispalyNum",callmdn);
							report.put("reportResult", result);
							report.put("reportResultMsg", desc);
							// ARRIVE_TIME is read as yyyyMMddHHmmss and sent as yyyy-MM-dd
							// HH:mm:ss. A parse failure drops this record through the catch below,
							// which moves it to api_sms_arrive_again.
							report.put("reportTime", fdf.format(DateUtils.parseDate(arrive_time, parsePatterns)));
							array.add(report);
							data.put("reportList",array);
							header.put("data",data);
							// ids becomes comma-separated with a trailing comma, for example
							// "a,b,", and is passed to the DAO in that form.
							ids.append(id + ",");
							n++;
						}else{
							logger.error("findReport sp:"+spId+"|sn 不存在不进行推送,直接删除");
							MongoDBManager.getInstance().delete("api_sms_arrive", obj);
						}
					} catch (Exception e) {
						logger.error("findReport sp:"+spId+"_"+e.getMessage(), e);
						// A record that fails to convert, for example one with a bad ARRIVE_TIME,
						// is left out of the request and collected for the again collection.
						skipped.append(obj.get("_id") + ",");
					}
				}
				// This call runs even when nothing was skipped, with an empty string.
				SmsReportDAO.insertBatchReportFail("api_sms_arrive_again", skipped.toString());
				// Adds the entries from getStutas; recvs logs its "fail" and "succ" values.
				map.putAll(getStutas(listShort));
				map.put("reports", header);
				map.put("ids", ids.toString());
			}
			// n counts only records added to reportList, so deleted and skipped records shorten
			// the batch that process compares against returnSize.
			map.put("size", String.valueOf(n));
		} catch (Exception e) {
			logger.error("findReport sp:"+spId+"_" + e.getMessage(), e);
		}
		return map;
	}
    
	public Map<String, String> createRequestmap(String reports) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			param_map.put("reports", reports);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	/**
	 * Returns "1" when the map has no reports, when the post throws, or when the response is
	 * rejected. On rejection, processResponses has already queued the ids for another attempt.
	 */
	public String recvs(Map<String, Object> reports_map, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		if (reports_map != null && reports_map.size() > 0) {
			JSONObject reports = (JSONObject) reports_map.get("reports");
			String ids = (String) reports_map.get("ids");
			try {
				if (reports != null && reports.size() > 0) {
					String url = sp.getReportUrl();
					String resp = HttpClientUtil.post(url, reports.toJSONString(), charset);
                    result=processResponses(resp,ids);
                    long duration = System.currentTimeMillis() - begin;
					logger.info("sp:"+sp.getId()+",reports:" + reports + ",url:" + url
							+ ",resp:" + resp + " (" + duration + "ms)");
				}
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				logger.error("sp:"+sp.getId()+",param_map:" + reports_map.toString() + ",url:"
						+ sp.getReportUrl() + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			logger.info("本次推送，sp:"+sp.getId()+",faill:" + reports_map.get("fail")
						+ ",succ:" + reports_map.get("succ") + ",\t推送结果（0：成功）:" + result);
		}
		return result;
	}

	/**
	 * Code "0000000" sends ids to deleteReportMongo and returns "0". Any other code or a blank
	 * body queues them to api_sms_arrive_again. An unparsable body throws into the catch, which
	 * leaves the records untouched and returns "1".
	 */
	public String processResponses(String resp,String ids ){
		String result = "1";
		try {
			if (StringUtils.isNotBlank(resp)) {
				JSONObject respJson = JSON.parseObject(resp);
				String code = respJson.getString("code");
				if(!"0000000".equals(code)){
					logger.info("deleteReportMongo:" + ids);
					SmsReportDAO.insertBatchReportFail("api_sms_arrive_again", ids);
				}else{
					logger.info("deleteReportMongo:" + ids);
					SmsReportDAO.deleteReportMongo(ids);
					result="0";
				}
			} else {
				logger.info("deleteReportMongo:"+ids);
				SmsReportDAO.insertBatchReportFail("api_sms_arrive_again", ids);
			}
			logger.info("sp:" + sp.getId() + "，resp:" + resp + ",回执处理结果(1:重新推送)：" + result);
		} catch (Exception e) {
			logger.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public void close() {
		// Both the loop in run and the batching loop in process check stop, so a round can end
		// partway through.
		stop = true;
	}

	@Override
	public boolean isPushReport() {
		// A null or empty report URL ends run at its next check; a URL of only spaces still counts
		// as set.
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
