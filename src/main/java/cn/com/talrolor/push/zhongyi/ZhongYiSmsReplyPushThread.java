/*
 * Turns an SP's pending replies into one voice-notification call to the numbers that sent them,
 * then marks those replies with the outcome. run repeats process while not stopped and the reply
 * URL is set. process fetches up to returnSize "number,id" strings. recv joins them into a callee
 * list and an id list, send signs and posts the request, and recv then records either a plain
 * update or the returned respCode for the ids. getPhoneCityPinYin and getPinyin turn a number's
 * city into lowercase pinyin.
 */
package cn.com.talrolor.push.zhongyi;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.MdnProvinceUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Base64Utils;

public class ZhongYiSmsReplyPushThread extends ReplyPushThread {
	private static Logger logger = LoggerFactory.getLogger(ZhongYiSmsReplyPushThread.class);
	private static String appId = SystemMessage.getString("appId", "YOUR_APP_ID");
	private static String accountSid = SystemMessage.getString("zhongyisid", "YOUR_ACCOUNT_SID");
	private static String token = SystemMessage.getString("token", "YOUR_TOKEN");
	/**
	 * Sent as the content of every voice notification; read from the yuyinId setting.
	 */
	private static String content = SystemMessage.getString("yuyinId", "814");
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);
	/**
	 * At most 100 callers are grouped into one call request.
	 */
	private int returnSize = 100;

	public ZhongYiSmsReplyPushThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		while ((!stop) && this.isPushReply()) {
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
		logger.info("zhongyi Status sp:" + spId);
		List<String> list = SmsReplyDAO.getReplysMdn(spId,returnSize);
		if (list != null && list.size() > 0) {
			recv(list, "utf-8");
		}
	}

	/**
	 * 发送语音通知并更新上行记录状态
	 * 
	 * @param list 每项为 "号码,id"
	 * @param charset
	 * @return
	 */
	public String recv(List<String> list, String charset) {
		String result = "1";// 0 发送成功 1发送失败
		try {
			StringBuffer buff = new StringBuffer();
			String callee = "";
			if (list != null && list.size() > 0) {
				for (String mdnId : list) {
					String[] mdnIds = mdnId.split(",");
					// Builds the callee list and the id list in step, e.g. "A,7" and "B,9" give
					// callee "A;B;" and ids "7,9"; an entry without a comma throws, the catch logs
					// it, and no record is updated.
					callee += mdnIds[0] + ";";
					buff.append(mdnIds[1] + ",");
				}
				String resp = send(callee);
				// 解析返回结果
				JSONObject json = JSONObject.parseObject(resp);
				String respCode = json.getString("respCode");
				String ids = "";
				if (buff != null && buff.toString().endsWith(",")) {
					ids = buff.toString().substring(0, buff.toString().length() - 1);
				}
				// respCode "00000" counts as success; any other code is stored against every id in
				// the batch, since one request covered them all.
				if ("00000".equals(respCode)) {
					if (StringUtils.isNotBlank(ids)) {
						SmsReplyDAO.updateReplyRecordById(ids);
					}
					result = "0";
				} else {
					if (StringUtils.isNotBlank(ids)) {
						SmsReplyDAO.updateReplyRecordById(ids, respCode);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("error:" + e.getMessage());
		}
		return result;
	}

	public String processResponse(String resp, String ids) {
		String result = "1";
		try {
			if (resp != null && !"".equals(resp)) {
				// A body containing "succ" (not "unsucc") in any case, or exactly "0", counts as success and
				// marks the ids as pushed.
				if (resp.toLowerCase().replace("unsucc", "").contains("succ") || resp.toLowerCase().replace("unsucc", "").contains("success") || resp.toLowerCase().equals("0")) {
					SmsReplyDAO.updateReplyRecordById(ids);
					result = "0";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public boolean isPushReply() {
		return sp.getReplyUrl() != null && !"".equals(sp.getReplyUrl());
	}

	public Map<String, String> createRequestmap(String replys) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			param_map.put("replys", replys);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	public String send(String mdn) throws Exception {
		long begin = System.currentTimeMillis();
		// One timestamp feeds both the signature and the Authorization header, so the two always
		// match.
		String TimeStamp = fdf.format(new Date());
		// The signature is the upper-cased MD5Util digest of accountSid, token and timestamp
		// joined without separators.
		String sign = MD5Util.getMD5(accountSid + token + TimeStamp).toUpperCase();
		// Authorization is the Base64 of "accountSid:timestamp", with bytes taken in the platform
		// default charset.
		String Authorization = Base64Utils.encodeToString((accountSid + ":" + TimeStamp).getBytes());
		String url = sp.getReplyUrl() + "/2017-06-30/Accounts/" + accountSid + "/Calls/voiceNotify?sig=" + sign;
		JSONObject json = new JSONObject();
		json.put("appId", appId);
		json.put("callee", mdn);
		json.put("type", 1);
		json.put("content", content);
		JSONObject param = new JSONObject();
		// The posted body has the shape {"voiceNotify":{appId, callee, type:1, content}}.
		param.put("voiceNotify", json);
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", Authorization);
		String resp = HttpClientUtil.post(url, param.toJSONString(), header, "utf-8");
		long duration = System.currentTimeMillis() - begin;
		logger.info(url + ",json:" + param.toJSONString() + ",resp:" + resp + ",duration:" + duration + "ms");
		return resp;
	}

	public static String getPhoneCityPinYin(String mdn) {
		String city = "未知";
		// Only numbers longer than seven characters are looked up, by their first seven digits;
		// shorter, empty or unmatched numbers fall back to 未知.
		if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
			city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
			if (city == null || city.length() == 0) {
				city = "未知";
			}
		}
		city = getPinyin(city);
		return city;
	}

	public static String getPinyin(String china) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);// 整理小写字母
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE); // 声音格式:不包含声调
		format.setVCharType(HanyuPinyinVCharType.WITH_V);

		// Leading and trailing whitespace is dropped before conversion.
		char[] arrays = china.trim().toCharArray();
		String[] temp = null;
		String result = "";

		try {
			for (int i = 0; i < arrays.length; i++) {
				char ti = arrays[i];

				// Each character in the range U+4E00 to U+9FA5 becomes its first listed reading,
				// in lowercase, without tone and with ü written as v, so 未知 becomes weizhi; other
				// characters are copied unchanged.
				if (Character.toString(ti).matches("[\\u4e00-\\u9fa5]")) {
					temp = PinyinHelper.toHanyuPinyinStringArray(ti, format);
					result += temp[0];
				} else
					result += ti;
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return result;
	}

}
