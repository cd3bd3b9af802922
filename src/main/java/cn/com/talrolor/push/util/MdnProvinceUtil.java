/*
 * Loads the prefix-to-province-and-city table into memory with init, then answers lookups from
 * that map; before init, or when the first load fails, lookups return null.
 */
package cn.com.talrolor.push.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Province and city of a number by its first seven digits, loaded from the table mdn_province.
 */
public class MdnProvinceUtil {

	private static final Logger logger = LoggerFactory.getLogger(MdnProvinceUtil.class);

	/**
	 * Each value holds the province at index 0 and the city at index 1.
	 */
	private static Map<String, String[]> prefixes = new HashMap<String, String[]>();

	public static void init() {
		Connection conn = null;
		PreparedStatement stmt = null;
		// Filled apart and assigned only after every row is read, so a failed reload leaves the
		// previous table in place.
		Map<String, String[]> map = new HashMap<String, String[]>();
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select mdn_prefix,province,city from mdn_province");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				map.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3) });
			}
			prefixes = map;
			logger.info("mdn province size:" + map.size());
		} catch (Exception e) {
			logger.error("MdnProvinceUtil init error", e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	public static String getMdnProvince(String prefix) {
		String[] value = prefixes.get(prefix);
		// An unknown prefix gives null.
		return value == null ? null : value[0];
	}

	public static String getMdnCity(String prefix) {
		String[] value = prefixes.get(prefix);
		return value == null ? null : value[1];
	}

	public static String getPhoneCity(String phone) {
		// Uses the first seven characters, so 13812345678 looks up 1381234; an 86 prefix is not
		// stripped, and null or fewer than 7 characters give null.
		return phone == null || phone.length() < 7 ? null : getMdnCity(phone.substring(0, 7));
	}
}
