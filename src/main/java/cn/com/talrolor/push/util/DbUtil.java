/*
 * Gives out a new JDBC connection on each call from DriverManager, reading the driver class, URL,
 * user and password from the db_* settings the first time one is needed, and closes statement and
 * connection pairs without throwing.
 */
package cn.com.talrolor.push.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC connections from the db_* settings.
 */
public class DbUtil {

	private static final Logger logger = LoggerFactory.getLogger(DbUtil.class);

	private static String url;
	private static String user;
	private static String password;

	public static synchronized void configure() {
		try {
			Class.forName(SystemMessage.getString("db_driver"));
		} catch (ClassNotFoundException e) {
			// A missing driver class is only logged; configuration goes on and any failure shows
			// up later in getConnection.
			logger.error("db driver not found", e);
		}
		url = SystemMessage.getString("db_url");
		user = SystemMessage.getString("db_user");
		// The password defaults to an empty string; the URL and user have no default here.
		password = SystemMessage.getString("db_password", "");
	}

	public static Connection getConnection() throws SQLException {
		// url is the only sign of setup; if db_url is unset it stays null and configure runs again
		// on every call.
		if (url == null) {
			configure();
		}
		return DriverManager.getConnection(url, user, password);
	}

	public static void closeDbConnection(Connection conn, PreparedStatement stmt) {
		try {
			// Nulls are skipped, so callers can pass whatever they had when an error stopped them.
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
	}
}
