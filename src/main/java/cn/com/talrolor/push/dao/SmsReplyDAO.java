/*
 * Reads pending SMS reply rows (status 0) from sms_reply_record for one sp_id, oldest id first and
 * up to a batch size, and shapes them into per-receiver payloads: JSON array strings, signed JSON
 * envelopes, a URL parameter string, or lists of maps. Most map-returning methods put the payload
 * under "replys" and the row ids under "ids" as a comma list, which is the form
 * updateReplyRecordById splices into its IN clause to set status 1 (or 2 with a reason). A row
 * leaves the pending set only through that update. Each SQL method opens its own connection from
 * DbUtil and closes it in finally, and catches every exception, so callers get an empty or partial
 * result rather than an exception. The rest covers template review status queries, task and
 * sent-content lookups, and a MongoDB insert.
 */
package cn.com.talrolor.push.dao;

import cn.com.talrolor.push.bo.JingDongYunReplyBO;
import cn.com.talrolor.push.bo.JingDongYunReplyResult;
import cn.com.talrolor.push.util.AESUtil;
import cn.com.talrolor.push.util.DbUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.MongoDBManager;
import cn.com.talrolor.push.util.ReplaceSignUtil;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and there is no per-call state. The only shared state is the four date
 * formatters and the two flags, which are read from SystemMessage once when the class loads.
 */
public class SmsReplyDAO {
	private final static Logger logger = LoggerFactory.getLogger(SmsReplyDAO.class);

	/**
	 * FastDateFormat instances are thread-safe, unlike SimpleDateFormat, so these static
	 * formatters can be shared by concurrent callers. sdf gives yyyy-MM-dd HH:mm:ss, sdf1 the
	 * digits-only yyyyMMddHHmmss, sdf2 the date alone, and sdfms adds milliseconds.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static FastDateFormat sdf1 = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static FastDateFormat sdf2 = FastDateFormat.getInstance("yyyy-MM-dd");
	private static FastDateFormat sdfms = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Only the exact value "1" turns this on. In the shown code it only decides whether
	 * getZTReplys adds the spaccountid entry.
	 */
	private static boolean isTest = SystemMessage.getString("isTest", "0").equals("1");
	/**
	 * When set to "1", getReplysToJson and getReplysToJson2 put the subport column into callmdn,
	 * with null sent as an empty string. Any other value, including the default "0", sends the
	 * callmdn column.
	 */
	private static String reply_subport=SystemMessage.getString("reply_subport", "0");

	/**
	 * Builds one JSON array of up to returnSize pending replies for spId and returns it under
	 * "replys", with the ids under "ids" and the count under "size". Example: rows with ids 5, 7
	 * and 9 leave buff as "5,7,9,", which is trimmed to ids "5,7,9" with size "3". With no rows,
	 * "replys" is "[]" and the map has neither "ids" nor "size".
	 */
	public static Map<String, String> getReplysToJson(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select callmdn,mobile,content,createtime,id,subport from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			// Column positions read below follow the inner select: 1 callmdn, 2 mobile, 3 content,
			// 4 createtime, 5 id, 6 subport. returnSize is an int concatenated into the LIMIT,
			// while spId is bound.
			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			// Closing the statement in finally also closes this result set, as JDBC defines.
			ResultSet rs = stmt.executeQuery();

			JSONArray replys = new JSONArray();
			JSONObject json = null;
			int n = 0;
			String id = null;
			while (rs.next()) {
				json = new JSONObject();
				if("1".equals(reply_subport)) {					
					json.put("callmdn", rs.getString(6)==null?"":rs.getString(6));
				}else {
					json.put("callmdn", rs.getString(1));
				}
				json.put("mobile", rs.getString(2));
				json.put("content", rs.getString(3));
				json.put("reply_time", sdf.format(rs.getTimestamp(4)));

				id = rs.getString(5);
				// Every id is followed by a comma, and the trailing one is cut after the loop.
				buff.append(id + ",");
				replys.add(json);
				n++;
			}
			// This put runs only after the loop. If any row throws, the catch only prints the
			// trace and the map comes back empty, so the caller gets no ids to mark.
			map.put("replys", replys.toString());
			// True only when at least one row was read, because buff otherwise stays empty.
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Returns each pending reply as its own map that carries its id, instead of one JSON string
	 * plus an id list. Here the time comes from REPLY_TIME rather than createtime. Because each
	 * map is added as the loop runs, rows read before an exception are still returned.
	 */
	public static List<Map<String, String>> getCainiaoReplys(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select callmdn,mobile,content,REPLY_TIME,id,subport from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				Map<String, String> reply = new HashMap<String, String>();
				// callmdn and subport are both passed through, with null sent as an empty string.
				// The reply_subport flag is not applied in this method.
				reply.put("callmdn", rs.getString(1)==null ? "" : rs.getString(1));
				reply.put("mobile", rs.getString(2));
				reply.put("content", rs.getString(3));
				reply.put("reply_time", sdf.format(rs.getTimestamp(4)));
				reply.put("id", rs.getString(5));
				reply.put("subport", rs.getString(6)==null ? "" : rs.getString(6));

				list.add(reply);
			}
			logger.info("sql:"+hql+",list size:"+list.size()+",spId:"+spId);
		} catch (Exception e) {
			logger.error("getCainiaoReplys is error!"+e.getMessage(),e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("getCainiaoReplys connection close is error!"+e.getMessage(),e);
			}
		}
		return list;
	}

	/**
	 * Same row source and ordering as getCainiaoReplys, but the map also gets sn from column 7 and
	 * TASK_ID from column 8 as "taskId". A null callmdn becomes an empty string.
	 */
	public static List<Map<String, String>> getLingyangReplys(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select callmdn,mobile,content,REPLY_TIME,id,subport,sn,TASK_ID from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				Map<String, String> reply = new HashMap<String, String>();
				reply.put("callmdn", rs.getString(1)==null ? "" : rs.getString(1));
				reply.put("mobile", rs.getString(2));
				reply.put("content", rs.getString(3));
				reply.put("reply_time", sdf.format(rs.getTimestamp(4)));
				reply.put("id", rs.getString(5));
				reply.put("sn", rs.getString(7));
				reply.put("taskId", rs.getString(8));
				list.add(reply);
			}
			logger.info("sql:"+hql+",list size:"+list.size()+",spId:"+spId);
		} catch (Exception e) {
			logger.error("getCainiaoReplys is error!"+e.getMessage(),e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("getCainiaoReplys connection close is error!"+e.getMessage(),e);
			}
		}
		return list;
	}
	
	/**
	 * Like getLingyangReplys, but each reply is left-joined to its sms_submit row by task id and
	 * mobile. The sent RES_CONTENT goes out as "templateId" and SIGN as "signature".
	 */
	public static List<Map<String, String>> getLingyangReplysV2(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {
			// The join considers only submissions created within the last 20 days with num=0, to the
			// number that replied. Replies to older submissions come back with null templateId and
			// signature.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, -20);
			// sdf2 keeps only the date, so the cutoff is the start of the day 20 days back, not
			// the current time of day. The value is bound as a string parameter against
			// CREATE_TIME.
			String day = sdf2.format(c);
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql="select * from (select t1.callmdn,mobile,content,REPLY_TIME,t1.id,t1.TASK_ID,t2.RES_CONTENT,t2.SIGN from sms_reply_record t1 left join (select RES_CONTENT,SIGN,taskid,mdn from sms_submit where CREATE_TIME>=? and num=0 and sp_id=?) t2 on t1.TASK_ID=t2.TASKID and t1.mobile=t2.mdn  where  t1.sp_id=? and t1.status=0 order by t1.id asc) a limit 0,"
					+ returnSize;	
			stmt = conn.prepareStatement(hql);
			// Parameter order follows the SQL text: 1 is the cutoff day, 2 is spId for the
			// sms_submit subquery, and 3 is spId for the reply rows.
			stmt.setString(1, day);
			stmt.setString(2, spId);
			stmt.setString(3, spId);
			ResultSet rs = stmt.executeQuery();
			
			// If more than one sms_submit row matches the same task id and mobile, the left join
			// yields one output row per match. The same reply id can then appear more than once,
			// and each copy counts toward returnSize.
			while (rs.next()) {
				Map<String, String> reply = new HashMap<String, String>();
				reply.put("callmdn", rs.getString(1)==null ? "" : rs.getString(1));
				reply.put("mobile", rs.getString(2));
				reply.put("content", rs.getString(3));
				reply.put("reply_time", sdf.format(rs.getTimestamp(4)));
				reply.put("id", rs.getString(5));
				reply.put("taskId", rs.getString(6));
				reply.put("templateId", rs.getString(7));
				reply.put("signature", rs.getString(8));
				list.add(reply);
			}
			logger.info("sql:"+hql+",list size:"+list.size()+",spId:"+spId);
		} catch (Exception e) {
			logger.error("getCainiaoReplys is error!"+e.getMessage(),e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("getCainiaoReplys connection close is error!"+e.getMessage(),e);
			}
		}
		return list;
	}

	/**
	 * A variant of getReplysToJson that can replace callmdn with a sign id. The sign id is found
	 * through the template and channel of the original send, and the "ids" and "size" rules are
	 * unchanged.
	 */
	public static Map<String, String> getReplysToJson2(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();

			// 不保证一次回执为全部
			long st = System.currentTimeMillis();
			// The limit sits inside the derived table and is bound as parameter 2.
			// SUBSTRING_INDEX(RES_CONTENT, '#', 1) keeps the text before the first '#', so
			// "T100#abc" gives "T100", and a value without '#' is kept whole. That id is matched
			// to template_local.id under one shared collation, and then the reply's CHANNELID and
			// the template's sign select a channel_sign_id row.
			String sql = "select srr.callmdn,srr.mobile,srr.content,srr.createtime ,srr.id,srr.subport,csi.signid "
					+ "from (select callmdn,mobile,content,createtime,id,subport,task_id,CHANNELID,SUBSTRING_INDEX(RES_CONTENT, '#', 1) as template_id from sms_reply_record where sp_id=? and status=0 order by id asc limit 0,?) srr "
					+ "left join template_local tl on srr.template_id COLLATE utf8mb4_unicode_ci = tl.id COLLATE utf8mb4_unicode_ci "
					+ "left join channel_sign_id csi on srr.CHANNELID = csi.channelid and tl.sign = csi.sign";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, spId);
			stmt.setInt(2, returnSize);
			ResultSet rs = stmt.executeQuery();
			
			JSONArray replys = new JSONArray();
			JSONObject json = null;
			int n = 0;
			String id = null;
			while (rs.next()) {
				json = new JSONObject();
				String signId = rs.getString(7);
				// A non-empty signid from the join wins. Otherwise callmdn falls back to the same
				// reply_subport rule as getReplysToJson.
				if(!StringUtil.isNullOrEmpty(signId)) {
					json.put("callmdn", signId);
				} else {
					if("1".equals(reply_subport)) {					
						json.put("callmdn", rs.getString(6)==null?"":rs.getString(6));
					}else {
						json.put("callmdn", rs.getString(1));
					}
				}
				
				json.put("mobile", rs.getString(2));
				json.put("content", rs.getString(3));
				json.put("reply_time", sdf.format(rs.getTimestamp(4)));

				id = rs.getString(5);
				buff.append(id + ",");
				replys.add(json);
				n++;
			}
			long et= System.currentTimeMillis();
			logger.info("getReplysToJson2 sql:"+sql+",t:"+(et-st)+"ms");
			map.put("replys", replys.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Returns one string per pending reply, with fields in the order mobile, id, content, task_id,
	 * createtime joined by commas, and createtime already formatted by DATE_FORMAT in SQL. A null
	 * column is appended as the text "null", and a comma inside content is not escaped, so
	 * splitting on ',' can give more than five parts.
	 */
	public static List<String> getReplysMdn(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> list = new ArrayList<String>();

		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select mobile,id,content,task_id,DATE_FORMAT(createtime, '%Y-%m-%d %H:%i:%s') createtime from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(rs.getString(1));
				buffer.append(",");
				buffer.append(rs.getString(2));
				buffer.append(",");
				buffer.append(rs.getString(3));
				buffer.append(",");
				buffer.append(rs.getString(4));
				buffer.append(",");
				buffer.append(rs.getString(5));
				list.add(buffer.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Reads only the single oldest pending reply for spId, because the SQL fixes limit 0,1 and
	 * there is no batch size parameter. username is not queried; it is only spliced into the
	 * output line.
	 */
	public static Map<String, String> getChuangHeReplys(String spId, String username) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select content,subport,8,mobile,DATE_FORMAT(createtime, '%Y-%m-%d %H:%i:%s') createtime,id from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,1";

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			String id = null;
			// The loop runs at most once because of the limit, so "ids" is a single id. With no
			// pending row the map is empty.
			while (rs.next()) {
				StringBuffer buffer = new StringBuffer();
				// The fields are joined with '|' in this order: content, subport, 8, mobile,
				// username, createtime. With no row the map stays empty. With a row, size is
				// always "1".
				buffer.append(rs.getString(1));
				buffer.append("|");
				buffer.append(rs.getString(2));
				buffer.append("|");
				buffer.append(rs.getString(3));
				buffer.append("|");
				buffer.append(rs.getString(4));
				buffer.append("|");
				buffer.append(username);
				buffer.append("|");
				buffer.append(rs.getString(5));
				id = rs.getString(6);

				map.put("replys", buffer.toString());
				map.put("ids", id);
				map.put("size", "1");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * Finds the task id of the most recent reply from this phone for sp_id, newest CREATETIME
	 * first. task_id>0 skips rows whose task is zero or null. Returns an empty string when there
	 * is no such row or the query fails.
	 */
	public static String getTaskid(String phone,String sp_id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		StringBuffer buffer = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			String hql = "select task_id from sms_reply_record where mobile=? and sp_id=? and task_id>0 order by CREATETIME desc limit 1";

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, phone);
			stmt.setString(2, sp_id);
			ResultSet rs = stmt.executeQuery();

			// At most one row comes back, so the buffer holds a single value or stays empty.
			while (rs.next()) {
				buffer.append(rs.getString(1));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Looks up one task name in sms_send_task by id. Returns "" when no row is found or the query
	 * fails. A null task_name comes back as the text "null", because StringBuffer.append writes a
	 * null String that way.
	 */
	public static String getTaskName(String taskid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		StringBuffer buffer = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			String hql = "select task_name from sms_send_task where id=? limit 1";

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, taskid);
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				buffer.append(rs.getString(1));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Uses the same row selection as getReplysToJson but always sends callmdn unchanged and
	 * subport under its own key, ignoring reply_subport. reply_time is formatted with sdfms, so it
	 * ends in a three-digit millisecond part.
	 */
	public static Map<String, String> getPinganReplysToJson(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select callmdn,mobile,content,createtime,id,subport from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			JSONArray replys = new JSONArray();
			JSONObject json = null;
			int n = 0;
			String id = null;
			while (rs.next()) {
				json = new JSONObject();
				json.put("callmdn", rs.getString(1));
				json.put("subport", rs.getString(6)==null ? "" : rs.getString(6));
				json.put("mobile", rs.getString(2));
				json.put("content", rs.getString(3));
				json.put("reply_time", sdfms.format(rs.getTimestamp(4)));
				
				id = rs.getString(5);
				buff.append(id + ",");
				replys.add(json);
				n++;
			}
			map.put("replys", replys.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	//获取扩展号码
	public static Map<String, String> getReplysToJsonSubPort(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select subport,mobile,content,createtime,id,TASK_ID,sn from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			JSONArray replys = new JSONArray();
			JSONObject json = null;
			int n = 0;
			String id = null;
			while (rs.next()) {
				json = new JSONObject();
				json.put("callmdn", rs.getString(1)==null?"":rs.getString(1));
				json.put("mobile", rs.getString(2));
				json.put("content", rs.getString(3));
				json.put("reply_time", sdf.format(rs.getTimestamp(4)));
				json.put("taskId", rs.getString(6));
				json.put("sn", rs.getString(7));

				id = rs.getString(5);
				buff.append(id + ",");
				replys.add(json);
				n++;
			}
			map.put("replys", replys.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	//获取扩展号码回执
	public static Map<String, String> getReplysWeiZongToJsonSubPort(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select subport,mobile,content,createtime,id,TASK_ID from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			JSONArray replys = new JSONArray();
			JSONObject json = null;
			int n = 0;
			String id = null;
			while (rs.next()) {
				json = new JSONObject();
				json.put("ext", rs.getString(1)==null?"":rs.getString(1));
				json.put("mobile", rs.getString(2));
				json.put("content", rs.getString(3));
				json.put("time", sdf.format(rs.getTimestamp(4)));
				json.put("appId", spId);

				id = rs.getString(5);
				buff.append(id + ",");
				replys.add(json);
				n++;
			}
			map.put("replys", replys.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	/**
	 *  添加报文头部 data 等
	 * @param spId
	 * @param returnSize
	 * @param pwd
	 * @return
	 */
	public static Map<String, String> getReplysZhongYuanToJsonSubPort(String spId, int returnSize,String pwd) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select subport,mobile,content,createtime,id,sn,TASK_ID from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			JSONArray replys = new JSONArray();
			JSONObject data = new JSONObject();
			JSONObject header = new JSONObject();
			JSONObject reply =null ;
			int n = 0;
			String id = null;
			while (rs.next()) {
				String sn = rs.getString(6);
				// id is read before the sn check so that the else branch marks exactly this row.
				id = rs.getString(5);
				// A row whose sn is blank or not valid JSON is never pushed. It is set to status 1
				// at once through updateReplyRecordById, which opens a second connection while
				// this result set is still open, and its id stays out of "ids".
				if(StringUtils.isNotBlank(sn) && StringUtil.isValidJson(sn)) {					
					JSONObject head = JSONObject.parseObject(sn);
					// The header fields are overwritten on every valid row, so the envelope
					// carries the values from the last valid row's sn, even when the rows came
					// with different headers.
					header.put("apiCd", "REPLY001");
					header.put("flowId", head.getString("flowId"));
					header.put("sysId", head.getString("sysId"));
					header.put("channelNo", head.getString("channelNo"));
					header.put("timestamp",head.getString("timestamp")); //时间戳
					header.put("version", head.getString("version"));
					
					data.put("loginName", spId);
					// sign is MD5 of spId, then the current millis, then MD5(pwd). The same millis
					// goes into data.timestamp so the receiver can recompute it. Both are replaced
					// on each valid row, so the last row's pair is sent. Example: spId "a1" at
					// millis 1000 signs "a1" + "1000" + MD5(pwd).
					long currentTimeMillis = System.currentTimeMillis();
					StringBuffer str = new StringBuffer();
					str.append(spId);
					str.append(currentTimeMillis);
					str.append(MD5Util.getMD5(pwd));
					String md5 = MD5Util.getMD5(str.toString());
					data.put("sign",md5);
					data.put("timestamp",currentTimeMillis);

					String msgId = head.getString("msgId");
					reply = new JSONObject();
					reply.put("msgId",msgId);
					reply.put("mobile", rs.getString(2));
					reply.put("replyContent", rs.getString(3));
					// replyId carries TASK_ID from column 7, not the reply row's own id.
					reply.put("replyId", rs.getString(7));
					reply.put("replyTime", sdf.format(rs.getTimestamp(4)));
					
					replys.add(reply);
					// The same replys array is put again on each row, so replyList grows as rows
					// are added.
					data.put("replyList",replys);
					header.put("data",data);
					
					buff.append(id + ",");
					n++;
				}else {
					logger.error("findReplys sp:"+spId+"|sn 不存在不进行推送");
					updateReplyRecordById(id);
				}

			}
			// With no valid row, header is still empty, so "replys" is "{}" and "ids" is absent.
			map.put("replys", header.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	//通道获取回执
	public static Map<String, String> getXinFeiReplysToJsonSubPort(String spId, int returnSize,String channelName,String channel) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select subport,mobile,content,createtime,id,sn from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			JSONArray replys = new JSONArray();
			JSONObject json = null;
			int n = 0;
			String id = null;
			while (rs.next()) {
				json = new JSONObject();
				json.put("reply", rs.getString(3));
				json.put("mobile", rs.getString(2));
				json.put("replyTime", sdf.format(rs.getTimestamp(4)));
				if(channelName!=null && !"".equals(channelName)) {
					if(channel.equals(channelName)) {						
						json.put("destId", rs.getString(1)==null?"":rs.getString(1));//通道id
					}else {
						json.put("destId", "");//通道id
					}
				}else {
					json.put("destId", "");//通道id
				}
				id = rs.getString(5);
				String sn = rs.getString(6);
				// agentId is the part of sn before the first '_', so "A12_x_y" gives "A12", and
				// the whole sn is used when it has no '_'. With a null or empty sn the key is left
				// out.
				if(sn!=null&&!"".equals(sn)) {
					if(sn.contains("_")) {
						String[] sns = sn.split("_");
						json.put("agentId",sns[0]);
					}else {
						json.put("agentId",sn);
					}
				}
				
				buff.append(id + ",");
				replys.add(json);
				n++;
			}
			map.put("replys", replys.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	//获取回执
	public static Map<String, String> getWangYiReplysToJsonSubPort(String spId, int returnSize, String startTime) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select subport,mobile,content,createtime,id,task_id from sms_reply_record where  sp_id=? and createtime > ? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			stmt.setString(2, startTime);
			ResultSet rs = stmt.executeQuery();

			JSONArray replys = new JSONArray();
			JSONObject json = null;
			int n = 0;
			String id = null;
			while (rs.next()) {
				json = new JSONObject();
				json.put("phone_number", rs.getString(2));
				json.put("content", rs.getString(3));
				json.put("reply_time", sdf.format(rs.getTimestamp(4)));
				json.put("sc_task_id", rs.getString(6));

				id = rs.getString(5);
				buff.append(id + ",");
				replys.add(json);
				n++;
			}
			map.put("replys", replys.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	//营销获取回执
	public static Map<String, String> getZhiLianReplysToJsonSubPort(String spId, int returnSize, String username) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select sa.sn,sr.subport,sr.mobile,sr.content,sr.createtime,sr.id,sr.task_id from sms_reply_record sr LEFT JOIN sms_arrive  sa ON  sr.TASK_ID = sa.TASKID and sr.MOBILE = sa.MDN where  sr.sp_id=? and sr.status=0 order by sr.id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			JSONArray replys = new JSONArray();
			JSONObject json = null;
			int n = 0;
			String id = null;
			while (rs.next()) {
				json = new JSONObject();
				json.put("sn", rs.getString(1)==null ? "" : rs.getString(1));
				json.put("callmdn", rs.getString(2)==null ? "" : rs.getString(2));
				json.put("mobile", rs.getString(3));
				json.put("content", rs.getString(4));
				json.put("reply_time", sdf.format(rs.getTimestamp(5)));
				json.put("LoginName", username);


				id = rs.getString(6);
				buff.append(id + ",");
				replys.add(json);
				n++;
			}
			map.put("replys", replys.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	// 回执拼成 URL 参数串，密码为 timestamp+salt+pwd 的 MD5
	public static Map<String, String> getYuanTongReplysToJsonSubPort(String spId, int returnSize,String pwd,String username,String salt) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select sa.sn,sr.mobile,sr.content,sr.createtime,sr.id,sr.task_id from sms_reply_record sr LEFT JOIN sms_arrive  sa ON  sr.TASK_ID = sa.TASKID and sr.MOBILE = sa.MDN where  sr.sp_id=? and sr.status=0 order by sr.id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			List<String> replys = new ArrayList<>();
			int n = 0;
			String id = null;
			// Default customerNo, kept only if no row's sn has at least two comma-separated parts.
			String customerNo="UNICOM_10690_01";
			while (rs.next()) {
				StringBuilder stringBuilder = new StringBuilder();
				String sn = rs.getString(1)==null ? "" : rs.getString(1);
				String subCode="";
				// sn is split on commas: the second part is the customerNo and the third the
				// subCode. Example: "x,C01,88" gives customerNo "C01" and subCode "88". An empty
				// sn splits into one empty part, which leaves subCode "" and customerNo unchanged.
				// customerNo is not reset per row, so the last row that has one decides the value
				// for the whole batch.
				String[] split = sn.split(",");
				if(split!=null && split.length>2) {
					subCode = split[2];
				}
				if(split!=null && split.length>1) {
					customerNo = split[1];
				}
				
				String mobile = rs.getString(2);
				// The content goes through AESUtil.hexEncode with 15, the same number that is sent
				// as the dc parameter.
				String text = AESUtil.hexEncode(rs.getString(3), 15);
				String reply_time = sdf1.format(rs.getTimestamp(4));
				
				id = rs.getString(5);
				stringBuilder.append("86").append(mobile).append("/");
				stringBuilder.append(subCode).append("/");
				stringBuilder.append(reply_time).append("/");
				stringBuilder.append(text);
				
				buff.append(id + ",");
				replys.add(stringBuilder.toString());
				n++;
			}
			long timestamp = System.currentTimeMillis();
			
			// password = MD5(timestamp + salt + pwd), where timestamp is the same value sent in
			// &timestamp. With no rows, "replys" is still a full parameter string with an empty
			// phoSms, but "ids" is absent.
			String md5 = MD5Util.getMD5(String.valueOf(timestamp)+salt+pwd);
    		StringBuilder urlParams = new StringBuilder();
    		String join = String.join(",", replys);
    		urlParams.append("phoSms=").append(join);
    		urlParams.append("&user=").append(username);
    		urlParams.append("&password=").append(md5);
    		urlParams.append("&timestamp=").append(timestamp);
    		urlParams.append("&command=MULTI_RT_REQUEST&customerNo=").append(customerNo);
    		urlParams.append("&dc=15");
    		map.put("replys", urlParams.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	//通道获取回执，手机号经 AES 加密
	public static Map<String, String> getZhongAnReplysToJsonSubPort(String spId, int returnSize,String key) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select subport,mobile,content,createtime,id,task_id from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			JSONArray replys = new JSONArray();
			JSONObject json = null;
			int n = 0;
			String id = null;
			while (rs.next()) {
				json = new JSONObject();
				json.put("extCode", rs.getString(1)==null ? "" : rs.getString(1));
				json.put("mobile", rs.getString(2)==null ? "" : AESUtil.aesEncode(key,rs.getString(2)));
				json.put("text", rs.getString(3));
				json.put("reply_time", sdf.format(rs.getTimestamp(4)));

				id = rs.getString(5);
				buff.append(id + ",");
				replys.add(json);
				n++;
			}
			map.put("replys", replys.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Like getReplysToJson but without the reply_subport switch. Each entry also carries its own
	 * id, sent as "" when null.
	 */
	public static Map<String, String> getReplysToJson1(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select callmdn,mobile,content,createtime,id from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			JSONArray replys = new JSONArray();
			JSONObject json = null;
			int n = 0;
			String id = null;
			while (rs.next()) {
				json = new JSONObject();
				json.put("callmdn", rs.getString(1));
				json.put("mobile", rs.getString(2));
				json.put("content", rs.getString(3));
				json.put("reply_time", sdf.format(rs.getTimestamp(4)));

				id = rs.getString(5);
				json.put("id", (id == null ? "" : id));
				buff.append(id + ",");
				replys.add(json);
				n++;
			}
			map.put("replys", replys.toString());
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Wraps the batch in a signed envelope. The top level holds AppID, AppVer, AppNotic,
	 * AppTimeStamp, AppSign and method. Data holds the Reply list and spaccount, plus spaccountid
	 * in test mode.
	 */
	public static Map<String, String> getZTReplys(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();

		// These values are read from SystemMessage on every call rather than once at class load
		// like isTest.
		String AppID = SystemMessage.getString("AppID");
		String AppVer = SystemMessage.getString("AppVer");
		String AppNotic = SystemMessage.getString("AppNotic");
		String AppKey = SystemMessage.getString("AppKey");
		String method = SystemMessage.getString("ReplyMethod");
		// Taken before the query and used both as AppTimeStamp and inside AppSign, so the two
		// always agree.
		long AppTimestamp = System.currentTimeMillis();

		List<Map<String, String>> replyList = new ArrayList<Map<String, String>>();

		StringBuffer buff = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			// 不保证一次回执为全部
			String hql = "select * from (select callmdn,mobile,content,createtime,id from sms_reply_record where  sp_id=? and status=0 order by id asc) a limit 0,"
					+ returnSize;

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			Map<String, String> json = null;
			String id = null;
			int n = 0;
			while (rs.next()) {
				json = new HashMap<String, String>();
				json.put("Mobile", rs.getString(2));
				json.put("Message", rs.getString(3));
				// SubCode carries the callmdn column; reply_subport is not applied here.
				json.put("SubCode", rs.getString(1));
				json.put("ReptAt", sdf.format(rs.getTimestamp(4)));

				id = rs.getString(5);
				buff.append(id + ",");
				replyList.add(json);
				n++;
			}
			Map<Object, Object> resData = new HashMap<Object, Object>();
			resData.put("AppID", AppID);
			resData.put("AppVer", AppVer);
			resData.put("AppNotic", AppNotic);
			resData.put("AppTimeStamp", AppTimestamp);
			// AppSign joins AppID, AppKey, AppNotic, the timestamp and a fixed gateway literal
			// with '@'. The joined string is hashed with MD5Util and the result lowercased. AppKey
			// appears only inside the hash.
			resData.put("AppSign", MD5Util.getMD5(AppID + "@" + AppKey + "@" + AppNotic + "@" + AppTimestamp + "@"
					+ "ZTO.ApiGateway").toLowerCase());
			resData.put("method", method);

			Map<Object, Object> result = new HashMap<Object, Object>();
			result.put("Reply", replyList);

			// Only when isTest is on does the payload carry the fixed spaccountid value.
			if (isTest) {
				result.put("spaccountid", 56);
			}
			result.put("spaccount", SystemMessage.getString("ztspaccount"));

			resData.put("Data", result);

			// Unlike the array methods, "replys" is a full object here even when Reply is empty;
			// only "ids" depends on having rows.
			map.put("replys", JSONObject.toJSONString(resData));
			if (buff != null && buff.toString().endsWith(",")) {
				String ids = buff.toString().substring(0, buff.toString().length() - 1);
				map.put("ids", ids);
				map.put("size", String.valueOf(n));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Marks rows as handled by setting status 1 and clearing reason, so they no longer match the
	 * status=0 filter of the fetch methods. id is spliced into the IN list, so it takes one id or
	 * the comma list from an "ids" entry, for example "5,7,9". Always returns null.
	 */
	public static String updateReplyRecordById(String id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// An empty id leaves the IN list as "in()", which the database rejects. The error is
			// only printed.
			String hql = "update sms_reply_record d set d.status=1,d.reason=null where id in(" + id + ")";

			stmt = conn.prepareStatement(hql);
			stmt.executeUpdate();
			logger.info("sql:"+hql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Uses the same id handling but sets status 2 and binds reason as the only parameter. The rows
	 * also leave the pending set.
	 */
	public static String updateReplyRecordById(String id, String reason) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String hql = "update sms_reply_record d set d.status=2,d.reason=? where id in(" + id + ")";

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, reason);
			stmt.executeUpdate();
			logger.info("sql:"+hql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Reports template review results from template_local for spid: rows created in the last 7
	 * days with status 1 or 2. Nothing here updates template_local, so a row comes back on every
	 * call until it leaves the 7-day window.
	 */
	public static List<Map<String, String>> getTemplateLocalStatus(String spId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {
			conn = DbUtil.getConnection();

			String hql = "select id,status,reason from template_local where createtime>DATE_SUB(now(), INTERVAL 7 DAY) and (status=1 or status=2) and spid=? ";

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			Map<String, String> json = null;

			while (rs.next()) {
				json = new HashMap<String, String>();
				json.put("mms_id", rs.getString(1));
				// Status "1" maps to T with "pass". Any other row that passed the filter (status
				// 2) maps to F with its stored reason, or "refuse" when the reason is null or
				// empty.
				if (rs.getString(2) != null && rs.getString(2).equals("1")) {
					json.put("status", "T");
					json.put("content","pass");
				} else {
					json.put("status", "F");
					String reason = rs.getString(3);
					if(!StringUtil.isNullOrEmpty(reason)) {
						json.put("content",reason);
					}else {
						json.put("content","refuse");
					}
				}
				// The timestamp is the time of this call, not of the review, and is formatted
				// separately for each row.
				json.put("timestamp", sdf.format(new Date()));

				list.add(json);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Same query and 7-day window as getTemplateLocalStatus, shaped as submitSequenceNumber, state
	 * and errorCode. Status 1 gives state "0" with a fixed success text. Anything else gives state
	 * "2" with the stored reason, or a fixed failure text when the reason is empty.
	 */
	public static List<Map<String, String>> getLingyangMmsV2TemplateLocalStatus(String spId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {
			conn = DbUtil.getConnection();
			String hql = "select id,status,reason from template_local where createtime>DATE_SUB(now(), INTERVAL 7 DAY) and (status=1 or status=2) and spid=? ";

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			Map<String, String> json = null;

			while (rs.next()) {
				json = new HashMap<String, String>();
				json.put("submitSequenceNumber", rs.getString(1));
				if (rs.getString(2) != null && rs.getString(2).equals("1")) {
					json.put("state", "0"); 
					json.put("errorCode","审批成功");
				} else {
					json.put("state", "2"); 
					String reason = rs.getString(3);
					if(reason!=null&&!"".equals(reason)) {
						json.put("errorCode", reason);  //拒回原因
					}else {
						json.put("errorCode", "审批失败");
					}
				}
				list.add(json);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Same query again, shaped as mmsId, state and reason. Status 1 gives state "80"; anything
	 * else gives "99", with the stored reason or a fixed rejection text.
	 */
	public static List<Map<String, String>> getLiantongTemplateLocalStatus(String spId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {
			conn = DbUtil.getConnection();
			String hql = "select id,status,reason from template_local where createtime>DATE_SUB(now(), INTERVAL 7 DAY) and (status=1 or status=2) and spid=? ";

			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();

			Map<String, String> json = null;

			while (rs.next()) {
				json = new HashMap<String, String>();
				json.put("mmsId", rs.getString(1)); 
				if (rs.getString(2) != null && rs.getString(2).equals("1")) {
					json.put("state", "80"); 
					json.put("reason","成功");
				} else {
					json.put("state", "99"); 
					String reason = rs.getString(3);
					if(reason!=null&&!"".equals(reason)) {
						json.put("reason", reason);  //拒回原因
					}else {
						json.put("reason", "驳回");
					}
				}
				list.add(json);
			}
			logger.info("getLiantongTemplateLocalStatus sql:"+hql+",data size:"+list);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Returns "res_content,SEND_TIME" from one sms_submit row for this mdn and task id. Returns ""
	 * when there is no row or the query fails, and a null column shows as "null".
	 */
	public static String getSendContent(String mdn, String taskId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		String res ="";
		try {
			conn = DbUtil.getConnection();
			String hql = "select res_content,SEND_TIME from sms_submit where mdn=? and taskid=? limit 1";
			stmt = conn.prepareStatement(hql);
			stmt.setString(1, mdn);
			stmt.setString(2, taskId);
			ResultSet rs = stmt.executeQuery();
			
			while (rs.next()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(rs.getString(1));
				buffer.append(",");
				buffer.append(rs.getString(2));
				res = buffer.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

    /**
     * Returns up to count pending replies as maps with phone_number, content, send_time,
     * sign_name, dest_code, id, task_id and sp_id. Columns are read by name, and the connection is
     * closed through DbUtil.closeDbConnection.
     */
    public static List<Map<String, String>> getAntsSmsReplyRecord(String spId, int count) {
    	Connection conn = null;
		PreparedStatement stmt = null;
		
		String sql = "select subport,mobile,content,createtime,res_content,id,task_id,sp_id from sms_reply_record where  sp_id=? and status=0 order by id limit ?";
		ResultSet resultSet = null;
		
		try {
			conn = DbUtil.getConnection();
			
			// A null connection is logged and yields an empty list. The finally block still runs
			// before the return.
			if(conn == null) {
                logger.error("getAntsSmsReplyRecord exception, get conn is null, spId:" + spId + ",count:" + count);
				return Collections.emptyList();
			}
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, spId);
			stmt.setInt(2, count);
			
			resultSet = stmt.executeQuery();
			
			Map<String, String> item = null;
			List<Map<String, String>> resultList = new LinkedList<>();
			DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			while (resultSet.next()) {
				item = new HashMap<String, String>();
				//回复手机号
				String mobile = resultSet.getString("mobile");
				item.put("phone_number", mobile);
				//回复内容
				String content = resultSet.getString("content");
				item.put("content", content);
				//回复时间
				Timestamp createTime = resultSet.getTimestamp("createtime");
				// send_time comes from createtime. A null createtime throws here, and like any
				// exception in the loop it discards every row read so far.
				item.put("send_time", dateTimeFormatter.format(createTime.toLocalDateTime()));
				//签名
				String resContent =resultSet.getString("res_content");
				String sign = "";
				// sign_name is whatever ReplaceSignUtil.hasSign returns for res_content. A null or
				// empty res_content leaves it as "".
				if(StringUtils.isNotEmpty(resContent)) {
					sign = ReplaceSignUtil.hasSign(resContent);
				}
				item.put("sign_name", sign);
				//扩展号
				String extendNum = resultSet.getString("subport");
				item.put("dest_code", extendNum);
				item.put("id", resultSet.getString("id"));//消息记录id
				item.put("task_id", resultSet.getString("task_id"));
				item.put("sp_id", resultSet.getString("sp_id"));

				logger.info("reply record item data:" + item);
				resultList.add(item);
			}
			
			return resultList;

		} catch(Exception e) {
			logger.error("getAntsSmsReplyRecord exception,spId:" + spId + ",count:" + count, e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		
		// Reached only after an exception. Collections.emptyList is immutable, so callers must not
		// add to the result.
		return Collections.emptyList();
	}
    
    /**
     * Writes obj into the MongoDB target named dbName through the MongoDBManager singleton. A
     * failure is logged with the object's contents and not rethrown.
     */
    public static void insertReportFail(String dbName, DBObject obj) {
    	try {
    		MongoDBManager instance = MongoDBManager.getInstance();
    		instance.insert(dbName, obj);
    	} catch (Exception e) {
    		logger.error("insertReportFail exception:" + obj.toMap() + ",exception:" + e.getMessage(), e);
    	}
    }

    /**
     * Returns a JingDongYunReplyResult holding the reply beans, their integer ids and the count.
     * Returns null when the connection is null or the query fails, so callers must check for null.
     */
    public static JingDongYunReplyResult getJingDongYunReplyRecord(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// 不保证一次回执为全部
		String hql = "select callmdn,mobile,content,DATE_FORMAT(createtime, '%Y-%m-%d %H:%i:%S') as createTime,id,subport from sms_reply_record where  sp_id=? and status=0 limit 0,?";

		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				logger.error("getJingDongYunReplyRecord exception, get conn is null, spId:" + spId + ",returnSize:" + returnSize);
				return null;
			}
			
			// The SQL has no ORDER BY, so the database decides which pending rows fill the limit.
			// createTime is formatted in SQL, where %S means seconds, as %s does.
			stmt = conn.prepareStatement(hql);
			stmt.setString(1, spId);
			stmt.setInt(2, returnSize);
			
			ResultSet rs = stmt.executeQuery();
			
			List<JingDongYunReplyBO> records = new LinkedList<JingDongYunReplyBO>();
			List<Integer> ids = new LinkedList<Integer>();

			while (rs.next()) {
				JingDongYunReplyBO replyRecord = new JingDongYunReplyBO();
				String subId = rs.getString("subport");
				// A null or blank subport is sent as "".
				replyRecord.setSubId(StringUtils.isNotBlank(subId) ? subId : "");
				String phone = rs.getString("mobile");
				replyRecord.setPhone(phone);
				String content = rs.getString("content");
				replyRecord.setContent(content);
				String createTime = rs.getString("createTime");
				replyRecord.setReceiveTime(createTime);
				
				// ids are read as int and added in the same order as records, so the two lists
				// stay aligned.
				int id = rs.getInt("id");
				ids.add(id);
				
				records.add(replyRecord);
			}
			return new JingDongYunReplyResult(records, ids, records.size());
		} catch (Exception e) {
			logger.error("query jing dong yun reply record exception:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		
		return null;
    }

	/**
	 * Returns up to returnSize pending replies, ordered by id, as maps with id, mobile, content,
	 * replyTime and region. Rows read before an exception are kept and returned.
	 */
	public static List<Map<String, String>> getSCRMRecord(String spId, int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {
			conn = DbUtil.getConnection();
			// reply_time is formatted through sdf1 as yyyyMMddHHmmss, the form the SCRM push parses.
			String sql = "select id,mobile,content,reply_time as replyTime,region from sms_reply_record where  sp_id=? and status=0 order by id limit ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, spId);
			stmt.setInt(2, returnSize);
			ResultSet rs = stmt.executeQuery();
			// 封装数据
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				String id = rs.getString("id");
				String mobile = rs.getString("mobile");
				String content = rs.getString("content");
				String replyTime = sdf1.format(rs.getTimestamp("replyTime"));
				String region = rs.getString("region");
				map.put("id", id);
				map.put("mobile", mobile);
				map.put("content", content);
				map.put("replyTime", replyTime);
				map.put("region", region);
				list.add(map);
			}
			logger.info("scrm sql:" + sql + ",result:" + list);
		} catch (Exception e) {
			logger.error("get error：" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}

		return list;
	}

}
