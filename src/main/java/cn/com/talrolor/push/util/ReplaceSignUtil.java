package cn.com.talrolor.push.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class ReplaceSignUtil {

	private static final Pattern SIGN = Pattern.compile("【[^【】]*】");

	/**
	 * The first 【sign】 of the content, brackets included, or "" when it has none.
	 */
	public static String hasSign(String content) {
		Matcher matcher = SIGN.matcher(content);
		return matcher.find() ? matcher.group() : "";
	}

	/**
	 * Lower-case pinyin without tones; characters that are not Chinese stay as they are.
	 */
	public static String getPinyin(String text) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder pinyin = new StringBuilder();
		try {
			for (char c : text.toCharArray()) {
				String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
				pinyin.append(all == null || all.length == 0 ? String.valueOf(c) : all[0]);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return pinyin.toString();
	}
}
