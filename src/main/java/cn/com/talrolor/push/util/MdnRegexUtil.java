/*
 * Classifies a mobile number as 1, 2, 3 or 0 by matching it against three operator prefix patterns
 * in turn.
 */
package cn.com.talrolor.push.util;

import java.util.regex.Pattern;

/**
 * Operator of a mobile number by its prefix: 1 China Unicom, 2 China Mobile, 3 China Telecom,
 * 0 unknown.
 */
public class MdnRegexUtil {

	private static final MdnRegexUtil instance = new MdnRegexUtil();

	/**
	 * Each pattern needs an optional 86, then 1, a two-digit segment and eight more digits:
	 * 13012345678 and 8613012345678 match, while +86 or spaces don't.
	 */
	private static final Pattern UNICOM = Pattern.compile("^(86)?1(3[0-2]|4[56]|5[56]|6[67]|7[156]|8[56]|96)\\d{8}$");
	private static final Pattern MOBILE = Pattern.compile("^(86)?1(3[4-9]|4[78]|5[0-27-9]|65|7[28]|8[2-478]|9[578])\\d{8}$");
	private static final Pattern TELECOM = Pattern.compile("^(86)?1(33|49|53|7[347]|8[019]|9[0139])\\d{8}$");

	public static MdnRegexUtil getInstance() {
		return instance;
	}

	public Integer isValid(String mdn) {
		// Null is treated like an unknown number.
		if (mdn == null) {
			return 0;
		}
		// Tested in the order UNICOM, MOBILE, TELECOM; the first match wins, e.g. 133 appears only
		// in TELECOM and returns 3.
		if (UNICOM.matcher(mdn).matches()) {
			return 1;
		}
		if (MOBILE.matcher(mdn).matches()) {
			return 2;
		}
		return TELECOM.matcher(mdn).matches() ? 3 : 0;
	}
}
