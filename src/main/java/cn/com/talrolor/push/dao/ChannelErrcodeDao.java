/*
 * Maps channel error codes to a reason and solution text by reading the channel_errcode table with
 * one parameterized IN query.
 */
package cn.com.talrolor.push.dao;

import cn.com.talrolor.push.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelErrcodeDao {

	private static final Logger logger = LoggerFactory.getLogger(ChannelErrcodeDao.class);

	/**
	 * codes is a quoted list such as 'UNDELIV','MK:0001'. Each code maps to
	 * "reason_solution" from the table channel_errcode.
	 */
	public Map<String, String> getErrcodeReason(String codes) {
		Map<String, String> map = new HashMap<String, String>();
		// Splits on commas only; an empty string still yields one element, so the query always has
		// at least one placeholder.
		String[] codeArr = codes.split(",");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < codeArr.length; i++) {
			// Builds one placeholder for each code, e.g. two codes give "?,?", so the values are
			// bound rather than pasted into the SQL.
			marks.append(i == 0 ? "?" : ",?");
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select errcode,reason,solution from channel_errcode where errcode in (" + marks + ")");
			for (int i = 0; i < codeArr.length; i++) {
				// Trims spaces, then drops one leading and one trailing single quote, so 'MK:0001'
				// binds as MK:0001.
				stmt.setString(i + 1, codeArr[i].trim().replaceAll("^'|'$", ""));
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// The value is reason + "_" + solution; a null column becomes the text null, e.g.
				// "reason_null".
				map.put(rs.getString(1), rs.getString(2) + "_" + rs.getString(3));
			}
		} catch (Exception e) {
			// Failures are only logged; the caller gets whatever rows were read before the error,
			// possibly an empty map.
			logger.error("getErrcodeReason error:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return map;
	}
}
