/*
 * Polls reply records for one SP and, for each phone number, asks a remote service whether the MD5
 * of that number is registered. For numbers reported unregistered, it posts an AES-encrypted
 * registration. The loop goes from run to process, recv and send, and calls registered only when
 * needed, sleeping loop_reply_time between rounds while the SP has a reply URL. A record is marked
 * done through SmsReplyDAO.updateReplyRecordById whenever the check returns a non-empty response,
 * whether or not registration happened. UtmSource is static, so every instance shares it, and each
 * request can replace it with the number after '#' in the reply URL.
 */
package cn.com.talrolor.push.luoshu;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.AESCBCUtil;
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

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuoShuSmsReplyPushThread extends ReplyPushThread {
	private static Logger logger = LoggerFactory.getLogger(LuoShuSmsReplyPushThread.class);
	/**
	 * Shared by every instance: send and registered reassign it from the reply URL, so a value
	 * parsed for one SP stays in effect for all others until another URL overrides it.
	 */
	private static Integer UtmSource = SystemMessage.getInteger("UtmSource",827);
	/**
	 * Used both as the trailing salt of every MD5 signature and as the AES key in registered, so
	 * the remote side must hold the same value.
	 */
	private static String key = SystemMessage.getString("LuoSukey", "PLACEHOLDER_KEY!");
	private static Integer LoanAmount = SystemMessage.getInteger("LoanAmount",3);
	
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time",2000);
	/**
	 * Upper bound on reply records fetched per polling round.
	 */
	private int returnSize = 400;

	public LuoShuSmsReplyPushThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		// The loop stops when stop is set or the reply URL becomes empty; exceptions from process
		// are printed and the next round still runs.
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
	
	public void process(){
		String spId = sp.getId();
		logger.info("luosu Status sp:"+spId);
		// Each entry is expected as "mdn,recordId"; recv splits it on the comma.
		List<String> list = SmsReplyDAO.getReplysMdn(spId, returnSize);
		if(list!=null && list.size()>0){
			recv(list,"utf-8");
		}
	}

	public String recv(List<String> list,String charset) {
		String result = "1";
		try {
			if(list!=null && list.size()>0){
				for(String mdnId:list){
					// Index 0 is the phone number and index 1 is the record id; an entry without a
					// comma throws at the update below. Because the catch sits outside the loop,
					// any exception abandons the remaining entries of this round.
					String[] mdnIds = mdnId.split(",");
					String resp = send(mdnIds[0]);
					if(resp!=null && !"".equals(resp)){
						JSONObject json = JSONObject.parseObject(resp);
						String code = json.getString("Code");
						boolean isRegistered = json.getBooleanValue("IsRegistered");
						// Registration is tried only when Code is "0" and IsRegistered is false;
						// getBooleanValue reads a missing IsRegistered as false.
						if("0".equals(code)){
							if(!isRegistered){
								//未注册，则推送注册
								registered(mdnIds[0]);
							}
						}
						// Runs for any non-empty response, whatever Code says, and ignores the
						// registration response; only an exception from registered prevents the
						// record from being marked.
						SmsReplyDAO.updateReplyRecordById(mdnIds[1]);
						
						result = "0";
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			logger.error("error:" + e.getMessage());
		}
		return result;
	}
	
	/**
	 * 响应为成功时更新回复记录
	 * @param resp 响应状态
	 * @param ids 回复记录的id
	 * @return 成功为"0"，否则为"1"
	 */
	public String processResponse(String resp,String ids){
		String result = "1";
		try {
			// "unsucc" is stripped before looking for "succ", so for example "UNSUCCESS" becomes
			// "ess" and fails, while "success" passes; an exact "0" also counts as success.
			if(resp!=null && !"".equals(resp) && (resp.toLowerCase().replace("unsucc", "").contains("succ") || resp.toLowerCase().replace("unsucc", "").contains("success") || resp.toLowerCase().equals("0"))){
				SmsReplyDAO.updateReplyRecordById(ids);
				result = "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(resp+"_"+e.getMessage(),e);
		}
		return result;
	}
	

	@Override
	public boolean isPushReply() {
		// True only when the SP has a non-null, non-empty reply URL.
		return !(sp.getReplyUrl() == null || "".equals(sp.getReplyUrl()));
	}
	
	public Map<String,String> createRequestmap(String replys){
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
		String replyUrl = sp.getReplyUrl();
		// The reply URL may be "base" or "base#source". For "base#12", the request goes to
		// base/rzr/TransferV2/IsRegistered and UtmSource becomes 12. A non-numeric suffix throws
		// NumberFormatException up to recv.
		String url = replyUrl +"/rzr/TransferV2/IsRegistered";
		if(replyUrl.contains("#")){
			String[] urls = replyUrl.split("#");
			url = urls[0] +"/rzr/TransferV2/IsRegistered";
			if(urls.length>1){
				UtmSource = Integer.valueOf(urls[1]);
			}
		}
		JSONObject json = new JSONObject();
		// The number itself is never sent here, only its MD5. The signature is the MD5 of that
		// hash, the 14-digit timestamp and key, concatenated in that order.
		String CellPhoneNumber = MD5Util.getMD5(mdn);
		
		String TimeStamp = fdf.format(new Date());
		String Signature = MD5Util.getMD5(CellPhoneNumber+TimeStamp+key);
		json.put("CellPhoneNumber", CellPhoneNumber);
		json.put("TimeStamp", TimeStamp);
		json.put("Signature", Signature);
		json.put("UtmSource", UtmSource);
		String resp = HttpClientUtil.post(url, json,"utf-8");
		long duration = System.currentTimeMillis() - begin;
		logger.info(url + ",json:" + json.toJSONString() + ",resp:" + resp
				+ ",duration:" + duration + "ms");
		return resp;
	}
	
	public String registered(String mdn) throws Exception {
		long begin = System.currentTimeMillis();
		String replyUrl = sp.getReplyUrl();
		// The same '#' handling as in send, but with the Register path.
		String url = sp.getReplyUrl() +"/rzr/TransferV2/Register";
		if(replyUrl.contains("#")){
			String[] urls = replyUrl.split("#");
			url = urls[0] +"/rzr/TransferV2/Register";
			if(urls.length>1){
				UtmSource = Integer.valueOf(urls[1]);
			}
		}
		JSONObject json = new JSONObject();
		JSONObject EncryptionDataJson = new JSONObject();
		
		String CellPhoneNumber = mdn;
		String CityName = getPhoneCityPinYin(CellPhoneNumber);
		String RealName = "未知";
		String TimeStamp = fdf.format(new Date());
		// Unlike send, the raw number goes into the signature. The concatenation order is
		// CityName, number, RealName, LoanAmount, UtmSource, TimeStamp, key.
		String Signature =MD5Util.getMD5(CityName+CellPhoneNumber+RealName+LoanAmount+UtmSource+TimeStamp+key);
		
		EncryptionDataJson.put("CityName", CityName);
		EncryptionDataJson.put("CellPhoneNumber", CellPhoneNumber);
		EncryptionDataJson.put("RealName", RealName);
		EncryptionDataJson.put("LoanAmount", LoanAmount);
		EncryptionDataJson.put("UtmSource", UtmSource);
		EncryptionDataJson.put("TimeStamp", TimeStamp);
		EncryptionDataJson.put("HaveHouse", 1);
		EncryptionDataJson.put("Signature", Signature);
		
		// The whole inner JSON, signature included, is AES-CBC encrypted; the outer body carries
		// only UtmSource in clear plus the ciphertext.
		String EncryptionData = AESCBCUtil.encrypt(EncryptionDataJson.toJSONString(), key);
		
		json.put("UtmSource", UtmSource);
		json.put("EncryptionData", EncryptionData);
		String resp = HttpClientUtil.post(url, json,"utf-8");
		long duration = System.currentTimeMillis() - begin;
		// Logs the unencrypted inner JSON rather than the posted body.
		logger.info(url + ",json:" + EncryptionDataJson.toJSONString() + ",resp:" + resp
				+ ",duration:" + duration + "ms");
		return resp;
	}
	
	public static String getPhoneCityPinYin(String mdn){
		String city = "未知";
		// Looks up the city by the first seven digits. Null, empty or seven-or-fewer-character
		// input, or an unknown prefix, falls back to "未知", which is then also converted, giving
		// "weizhi".
		if(mdn!=null && !"".equals(mdn) && mdn.length()>7){
			city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
			if(city==null ||city.length()==0){
				city = "未知";
			}
		}
		city = getPinyin(city);
		return city;
	}

	public static String getPinyin(String china) {
		// 将汉字转换为全拼
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);// 输出小写
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);// 不带音调
		format.setVCharType(HanyuPinyinVCharType.WITH_V);// 用v表示ü
		char[] arrays = china.trim().toCharArray();
		String result = "";
		try {
			for (int i = 0; i < arrays.length; i++) {
				char ti = arrays[i];
				// Only characters in the basic CJK range U+4E00–U+9FA5 are converted, and a
				// polyphonic character takes its first reading; anything else is copied unchanged.
				// If the format is rejected, the pinyin built so far is returned.
				if (Character.toString(ti).matches("[\\u4e00-\\u9fa5]")) {// 如果字符是中文
					// 转换汉字
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(ti, format);
					result += temp[0];
				} else// 如果字符不是中文
					result += ti;
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
