/*
 * Default helpers and shared constants that the push threads mix in by implementing the interface.
 * The helpers turn a stored push URL into a key map, check that it carries both keys, reformat
 * timestamps, and map carrier codes and phone prefixes to names for the outgoing requests.
 */
package cn.com.talrolor.push.ants;

import cn.com.talrolor.push.util.MdnProvinceUtil;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 蚂蚁金服公共接口
 *
 */
public interface AntsBaseUtil {

	Logger log = LoggerFactory.getLogger(AntsBaseUtil.class);

	/**
	 * DateTimeFormatter is immutable, so one shared instance can serve all pool workers at once.
	 */
	DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	String SEND_SUCCESS_CODE = "0";

	/**
	 * Compared with the remote resultCode; any other code counts as a failed push.
	 */
	String PUSH_SUCCESS_CODE = "OK";

	/**
	 * Reports pushed successfully are deleted from this collection; failed ones are copied into
	 * the one below.
	 */
	String MONGO_DB_NAME_QUERY = "api_sms_arrive";

	String MONGO_DB_NAME_INSERT = "api_sms_arrive_again";

	/**
	 * 解析需要的推送参数
	 *
	 * @param pushUrl 推送URL
	 * @return Map 组装后的结果
	 */
	default Map<String, String> getPushKey(String pushUrl) {
		// The URL field holds JSON optionally prefixed by "http"; stripping four characters turns
		// "http{...}" into "{...}" before parsing.
		if (pushUrl.startsWith("http")) {
			pushUrl = pushUrl.substring(4);
		}
		return JSONObject.parseObject(pushUrl, new TypeReference<HashMap<String, String>>() {
		});
	}

	/**
	 * 将20200911103730 转换为 2020-09-11 10:37:30
	 *
	 * @param sendTime 短信接受/发送时间
	 * @return 保留格式化后的时间
	 */
	default String simpleTimeToFormat(String sendTime) {
		// Input must be exactly yyyyMMddHHmmss; anything else throws DateTimeParseException to the
		// caller.
		LocalDateTime dateTime = LocalDateTime.parse(sendTime, inputFormatter);
		return dateTime.format(outputFormatter);
	}

	/**
	 * 运营商标识
	 *
	 * @param otype 运营商标识
	 * @return 运营商名称
	 */
	default String getServiceProvider(String otype) {
		String result;
		switch (otype) {
			case "1":
				result = "中国联通";
				break;
			case "2":
				result = "中国移动";
				break;
			case "3":
				result = "中国电信";
				break;
			default:
				result = "未知";
				break;
		}
		return result;
	}

	/**
	 * 解析归属地城市
	 *
	 * @param mdn 手机号码
	 * @return 城市名称
	 */
	default String getPhoneCity(String mdn) {
		String city = "未知";
		// Only numbers longer than seven characters are looked up, by their first seven digits;
		// for an 11-digit number that is its 7-digit prefix, while a 7-character number stays
		// "未知".
		if (StringUtils.isNotEmpty(mdn) && mdn.length() > 7) {
			city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
			if (StringUtils.isEmpty(city)) {
				city = "未知";
			}
		}
		return city;
	}

	/**
	 * 判断是否可以推送
	 *
	 * @param params 推送的json字符串
	 * @return 是否可以推送 true 可以推送
	 */
	default boolean isAllowPush(String params) {
		if (StringUtils.isBlank(params)) {
			return false;
		}
		// Same prefix strip as getPushKey, so both methods read the same JSON.
		if (params.startsWith("http")) {
			params = params.substring(4);
		}
		try {
			JSONObject jsonObject = JSONObject.parseObject(params);
			String accessKey = jsonObject.getString("access_key");
			String secretKey = jsonObject.getString("secret_key");
			// Both keys must be non-blank; malformed JSON lands in the catch and also yields
			// false.
			return StringUtils.isNotBlank(accessKey) && StringUtils.isNotBlank(secretKey);
		} catch (Exception e) {
			AntsBaseUtil.log.error("isAllowPush parse json params error:" + e.getMessage(), e);
			return false;
		}
	}
}
