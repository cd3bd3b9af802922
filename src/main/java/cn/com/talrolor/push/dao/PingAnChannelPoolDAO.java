/*
 * Reads rows of the pingan_channel_pool table over JDBC and turns each row into a
 * PingAnChannelPool object. Given an id, it selects that row and gives each result a fresh request
 * id from SequeuesHandler. Without an id, it selects the rows modified on the previous calendar
 * day. The stored modification timestamp is parsed and reformatted into a compact all-digit form
 * before it is set on the object.
 */
package cn.com.talrolor.push.dao;

import cn.com.talrolor.push.bo.PingAnChannelPool;
import cn.com.talrolor.push.util.DateUtil;
import cn.com.talrolor.push.util.DbUtil;
import cn.com.talrolor.push.util.SequeuesHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平安 客户端体系
 *
 */
public class PingAnChannelPoolDAO {
	
	private static final Logger logger = LoggerFactory.getLogger(PingAnChannelPoolDAO.class);

	public static List<PingAnChannelPool> getList(String id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<PingAnChannelPool> result = new ArrayList<>();
		try {
			conn = DbUtil.getConnection();
			String param = "";
			if(Objects.nonNull(id)){
				param = " where id = ?";
			}else{
				// Only the date parts are compared, so any time of day on the previous calendar
				// day matches, and rows modified today do not.
				param = " where date_format(modifyDate, '%Y-%m-%d') = date_format(date_sub(curdate(),interval 1 day), '%Y-%m-%d')";
			}
			// The select column order fixes the getString indexes used below. Adding or moving a
			// column means renumbering every index.
			String hql = "select account,gateType,realSPNumber,signName,spLoadArea,modifyDate,spType,modifyFlag,spUsableArea,spId from pingan_channel_pool" + param;
			stmt = conn.prepareStatement(hql);
			if(Objects.nonNull(id)){
				stmt.setString(1, id);
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				PingAnChannelPool pool = new PingAnChannelPool();
				// Request ids are assigned only on lookup by id. Rows from the date query leave
				// the request id unset.
				if(Objects.nonNull(id)) {
					pool.setRequestId(SequeuesHandler.nextId());
				}
				pool.setAccount(rs.getString(1));
				pool.setGateType(rs.getString(2));
				pool.setRealSPNumber(rs.getString(3));
				pool.setSignName(rs.getString(4));
				pool.setSpLoadArea(rs.getString(5));
				// Converts a text timestamp of the form "yyyy-MM-dd HH:mm:ss" into fourteen digits
				// with no separators, in year, month, day, hour, minute, second order.
				Date date = DateUtil.getDate(rs.getString(6),"yyyy-MM-dd HH:mm:ss");
				String modifyDate = DateUtil.fmtDate(date,"yyyyMMddHHmmss");
				pool.setModifyDate(modifyDate);
				pool.setSpType(rs.getString(7));
				pool.setModifyFlag(rs.getString(8));
				pool.setSpUsableArea(rs.getString(9));
				pool.setSpId(rs.getString(10));
				result.add(pool);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a connection error, returns null rather than an empty list.
			// Callers must treat null as an error and an empty list as "no rows".
			return null;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}

		return result;
	}

}
