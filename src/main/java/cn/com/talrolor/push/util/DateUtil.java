/*
 * Formats and parses dates with a new SimpleDateFormat on each call, so no formatter is shared
 * between calls; a null input gives null.
 */
package cn.com.talrolor.push.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String fmtDate(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Throws ParseException when the text does not begin in the pattern's form; text after a match
	 * is ignored.
	 */
	public static Date getDate(String text, String pattern) throws ParseException {
		return text == null ? null : new SimpleDateFormat(pattern).parse(text);
	}
}
