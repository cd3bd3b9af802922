/*
 * Reads, marks, moves and deletes SMS delivery reports kept in the MySQL table sms_arrive_api and
 * in MongoDB collections, chiefly api_sms_arrive. Reports are read per SP id: from SQL as one
 * delimited string, and from Mongo as DBObjects or ReportBO objects, with the parts of a long
 * message merged into one report. None of the read methods removes anything. Removal and marking
 * are separate calls that take the ids or documents the reads returned. insertBatchReportFail
 * copies api_sms_arrive reports into another collection and then deletes the originals.
 */
package cn.com.talrolor.push.dao;

import cn.com.talrolor.push.bo.ReportBO;
import cn.com.talrolor.push.util.DbUtil;
import cn.com.talrolor.push.util.FileIntervalWriter;
import cn.com.talrolor.push.util.MongoDBManager;
import cn.com.talrolor.push.util.SystemMessage;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsReportDAO {
	
	private static final Logger logger = LoggerFactory.getLogger(SmsReportDAO.class);
	
	private static String http_report_backup_path = SystemMessage.getString("http_report_backup_path");
	
	private static FileIntervalWriter writer = new FileIntervalWriter(SmsReportDAO.http_report_backup_path, "http_report_", ".txt", "yyyyMMdd");

	/**
	 * Returns a map with "reports", "ids" and "size". Each record in "reports" is
	 * taskid,mdn,result,desc,arrive time, and each record ends with ';'. "ids" lists the row ids
	 * joined by commas with no trailing comma. For two rows with ids 7 and 9, size is "2" and ids
	 * is "7,9". With no rows, only size "0" is present. Returns null on any error, including an
	 * spId that is not an integer.
	 */
	public static Map<String, String> getReports(String spId,int returnSize) {
		Connection conn = null;
		PreparedStatement stmt = null;
		StringBuffer buff = new StringBuffer();
		Map<String, String> map = new HashMap<>();
		try {
			conn = DbUtil.getConnection();
			String hql = getSql(returnSize);
			stmt = conn.prepareStatement(hql);
			stmt.setInt(1, Integer.valueOf(spId));
			ResultSet rs = stmt.executeQuery();
			StringBuffer ids = new StringBuffer();
			int n = 0;
			while (rs.next()) {
				//taskid,mobile,result,desc
				ids.append(rs.getString(1) + ",");
				buff.append(rs.getString(2) + ",");
				buff.append(rs.getString(3) + ",");
				buff.append(rs.getString(4) + ",");
				buff.append(rs.getString(5) + ",");
				buff.append(rs.getString(6));  //arrive time
				buff.append(";");
				n++;
			}
			if (n > 0) {
				map.put("reports", buff.toString());
			}
			// ids is never null. The trailing-comma test is simply true when at least one row was
			// read, and the substring strips that last comma.
			if (ids != null && ids.toString().endsWith(",")) {
				String id = ids.toString().substring(0, 
						ids.toString().length() - 1);
				map.put("ids", id);
			}
			map.put("size", String.valueOf(n));
			
			
		} catch (Exception e) {
			e.printStackTrace();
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
		return map;
	}
	
	/**
	 * Sorting by _id ascending returns up to limit documents, oldest ObjectId first.
	 */
	public static List<DBObject> getReportsLimit(String spId,int limit) throws Exception {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject map = new BasicDBObject();

		map.put("SPID", spId);
		DBObject sort = new BasicDBObject();
		sort.put("_id", 1);
		List<DBObject> list = manager.find("api_sms_arrive", map, limit,sort);
		return list;
	}


	/**
	 * Returns only single-part messages, those whose SIZES is the string "1". A report counts as
	 * one billed part when its result is "0" and as zero otherwise.
	 */
	public static List<ReportBO> getReportsLimitBy(String spId,int limit) throws Exception {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject map = new BasicDBObject();
		map.put("SPID", spId);
		map.put("SIZES","1");

		List<DBObject> list = manager.find("api_sms_arrive", map, limit);
		if(list == null || list.size() == 0) {
			return Collections.emptyList();
		}
		List<ReportBO> reports = list.stream()
				.map(obj -> {
					ReportBO report = getReportBO(obj);
					int feeCount = report.getResult().equals("0") ? 1 : 0;
					report.setFeeCount(feeCount);
					return report;
				}).collect(Collectors.toList());

		return reports;
	}

	/**
	 * Each field is cast to String, so these fields must be stored as strings. _id is turned into
	 * its text form, which deleteReport(String) can parse back into an ObjectId.
	 */
	private static ReportBO getReportBO(DBObject obj) {
		String id = obj.get("_id").toString();
		String mdn = (String) obj.get("MDN");
		String result = (String) obj.get("RESULT");
		String taskid = (String) obj.get("TASKID");
		String desc = (String) obj.get("DESC");
		String arrive_time = (String) obj.get("ARRIVE_TIME");
		String num = (String) obj.get("NUM");
		String sizes = (String) obj.get("SIZES");
		String callmdn = (String) obj.get("CALLMDN");
		String sn = (String) obj.get("SN");
		ReportBO report = new ReportBO(id, mdn, taskid, result, desc, arrive_time, num, sn, sizes, callmdn);
		return report;
	}

	/**
	 * Handles multi-part messages. The "$gt" "1" filter compares strings, not numbers. Up to three
	 * times limit parts are fetched, and the returned list is not cut back to limit.
	 */
	public static List<ReportBO> getReportsLimitByLong(String spId,int limit) throws Exception {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject queryMap = new BasicDBObject();
		queryMap.put("SPID", spId);
		DBObject sizeCondition = new BasicDBObject("$gt","1");
		queryMap.put("SIZES",sizeCondition);
		List<DBObject> list = manager.find("api_sms_arrive", queryMap, limit * 3);
		if(list == null || list.size() == 0) {
			return Collections.emptyList();
		}

		// group the parts of long messages and keep only complete groups
		List<ReportBO> reportBOList = list.stream()
				.map(obj -> getReportBO(obj))
				.collect(Collectors.groupingBy(t -> t.getTaskid() + t.getMdn() + t.getSizes()))
				.values()
				.stream()
				.filter(entry -> entry.size() == Integer.parseInt(entry.get(0).getSizes()))
				.map(entry -> {

					// feeCount is the number of parts whose result is "0". The merged result is
					// "0" if any part has it and "1" otherwise. For example, parts with results 0,
					// 0, 5 give feeCount 2 and result "0".
					Long feeCount = entry.stream().filter(t -> t.getResult().equals("0")).count();
					String ids = entry.stream().map(t -> t.getId()).collect(Collectors.joining(","));
					// Groups whose part count differs from SIZES are dropped above and stay in the
					// collection for a later call. The first part of each kept group carries the
					// merged values.
					ReportBO reportBO = entry.get(0);
					if( 0 == feeCount.intValue() ) {
						reportBO.setResult("1");
					}else {
						reportBO.setResult("0");
					}
					reportBO.setFeeCount(feeCount.intValue());
					// The id becomes the comma-joined ids of all parts, which
					// deleteReportMongo(String) later splits to remove every part.
					reportBO.setId(ids);
					return reportBO;
				}).collect(Collectors.toList());
		// A second query runs only when no group was complete and the first fetch came back full.
		// It continues past the _id of the last document returned, with the same grouping. There
		// is only one retry, so if it also finds nothing complete, an empty list is returned.
		if((reportBOList == null || reportBOList.size() == 0)&&list.size() >= limit * 3) {
			DBObject lastObj = list.get(list.size()-1);
			DBObject id = new BasicDBObject("$gt",lastObj.get("_id"));
			queryMap.put("_id",id);
			list = manager.find("api_sms_arrive", queryMap, limit * 3);
			if(list == null || list.size() == 0) {
				return Collections.emptyList();
			}
			logger.info(spId + "，第二次查询");
			reportBOList = list.stream()
					.map(obj -> getReportBO(obj))
					.collect(Collectors.groupingBy(t -> t.getTaskid() + t.getMdn() + t.getSizes()))
					.values()
					.stream()
					.filter(entry -> entry.size() == Integer.parseInt(entry.get(0).getSizes()))
					.map(entry -> {
						Long feeCount = entry.stream().filter(t -> t.getResult().equals("0")).count();
						String ids = entry.stream().map(t -> t.getId()).collect(Collectors.joining(","));
						ReportBO reportBO = entry.get(0);
						reportBO.setResult(0 == feeCount.intValue() ? "1" : "0");
						reportBO.setFeeCount(feeCount.intValue());
						reportBO.setId(ids);
						return reportBO;
					}).collect(Collectors.toList());
		}
		return reportBOList;
	}

	/**
	 * Builds one placeholder per comma-separated id, so "3, 5" becomes "?,?" bound to "3" and "5".
	 * Errors are printed and not rethrown, so the caller cannot tell whether rows were removed.
	 */
	public static void deleteReports(String ids) {
		if (ids == null)
			return;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String[] idArray = ids.split(",");
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < idArray.length; i++) {
				marks.append(i == 0 ? "?" : ",?");
			}
			stmt = conn.prepareStatement("delete from sms_arrive_api where id in (" + marks + ")");
			for (int i = 0; i < idArray.length; i++) {
				stmt.setString(i + 1, idArray[i].trim());
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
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
	}
	
	/**
	 * Issues one delete per document by _id. An exception stops the loop, so later documents stay.
	 */
	public static void deleteReportMongo(List<DBObject> ids) {
		try {
			for (int i = 0; i < ids.size(); i++) {
				deleteReport(ids.get(i));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes many documents in one call with $in. SPID is taken from the last document, so
	 * documents belonging to another SP in the list are not deleted. Each _id must be an ObjectId
	 * for the cast to succeed. An empty list builds an empty $in that matches nothing.
	 */
	public static void deleteReportMongoBatch(List<DBObject> ids) {
		try {
			if(ids == null) {
				return;
			}
			if(ids.size() == 1) {
				deleteReport(ids.get(0));
				return;
			}
			long b = System.currentTimeMillis();
			String spId = "";
			List<ObjectId> list = new ArrayList<ObjectId>();
			for (DBObject dbObject : ids) {
				ObjectId oid = (ObjectId)dbObject.get("_id");
				spId = (String) dbObject.get("SPID");
				list.add(oid);
			}
			MongoDBManager manager = MongoDBManager.getInstance();
			DBObject condition = new BasicDBObject();
			DBObject query = new BasicDBObject();
			query.put("$in", list);
			condition.put("_id", query);
			condition.put("SPID",spId);
			manager.delete("api_sms_arrive", condition);
			long d = (System.currentTimeMillis() - b);
			logger.info("spId:" + spId + ",deleteReportBatch len:" + ids.size() + ",d:" + d + " ms");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every document of the begin object's SP whose _id lies in the inclusive range,
	 * including documents the caller never read.
	 */
	public static void deleteReportBatch(DBObject begin_obj,DBObject end_obj) {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject condition = new BasicDBObject();
		DBObject query = new BasicDBObject();
		query.put("$gte", begin_obj.get("_id"));
		query.put("$lte", end_obj.get("_id"));
		condition.put("_id", query);
		condition.put("SPID",begin_obj.get("SPID"));
		manager.delete("api_sms_arrive", condition);
	}

	/**
	 * Matches on _id alone, with no SPID condition.
	 */
	public static void deleteReport(DBObject obj) {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject condition = new BasicDBObject();
		condition.put("_id", obj.get("_id"));
		manager.delete("api_sms_arrive", condition);
	}
	
	/**
	 * The id must be ObjectId hex text. An invalid id or a query error is logged and returns null.
	 */
	public static List<DBObject> getReports(String id) {
		MongoDBManager manager = MongoDBManager.getInstance();
		try {
			DBObject dbo = new BasicDBObject();
			dbo.put("_id", new ObjectId(id));
			return manager.find("api_sms_arrive", dbo);
		} catch(Exception e) {
			logger.error("getReports error", e);
			return null;
		}
	}
	
	/**
	 * Increments status, with null counted as 0, so null becomes 1 and 1 becomes 2. Failures are
	 * printed only.
	 */
	public static void updateReports(String ids) {
		if (ids == null)
			return;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String[] idArray = ids.split(",");
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < idArray.length; i++) {
				marks.append(i == 0 ? "?" : ",?");
			}
			stmt = conn.prepareStatement("update sms_arrive_api set "
					+ "status=ifnull(status,0)+1 where id in (" + marks + ")");
			for (int i = 0; i < idArray.length; i++) {
				stmt.setString(i + 1, idArray[i].trim());
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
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
	}
	
	/**
	 * report_expired gives the age limit in days and defaults to 3 when blank. With the default
	 * and a returnSize of 500, this returns at most 500 rows created within the last 3 days.
	 */
	private static String getSql(int returnSize) {
		String reportExpired = SystemMessage.getString("report_expired");
		if(StringUtils.isBlank(reportExpired))
			reportExpired = "3";
		
		String sql = "SELECT ID, TASKID, MDN, RESULT, STAT_DESC, ARRIVE_TIME  FROM SMS_ARRIVE_API T WHERE T.SP_ID = ? AND T.CREATE_TIME >= DATE_SUB(NOW(),INTERVAL + " + reportExpired + " DAY)  limit 0," + returnSize; 
		return sql;
	}
	
	/**
	 * Returns up to 100 documents for the SP in the order Mongo supplies, with no sort.
	 */
	public static List<DBObject> getZTReports(String spId) throws Exception {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject map = new BasicDBObject();

		map.put("SPID", spId);
		List<DBObject> list = manager.find("api_sms_arrive", map, 100);
		return list;
	}
	
	/**
	 * updateReportMongo sets STAT to "1", so documents it has marked drop out of this query.
	 */
	public static List<DBObject> getBatchApiSmsReports(String spId) throws Exception {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject map = new BasicDBObject();

		map.put("SPID", spId);
		map.put("STAT", "0"); //查询未返回的状态报告
		List<DBObject> list = manager.find("batch_api_sms_arrive", map, 1000);
		return list;
	}
	
	/**
	 * Falls back to the taskId itself when no detail document exists or it has no pch field.
	 */
	public static String fetchPch(String spId, String taskId) {
		DBObject mh = new BasicDBObject("spId", spId);
		mh.put("taskId", taskId);
		DBObject data = MongoDBManager.getInstance().findOne("sms_batch_detail", mh);
		if(data != null && data.containsField("pch")) {
			return data.get("pch").toString();
		}
		return taskId;
	}
	
	/**
	 * The query uses the field names SpId and TaskId, capitalised differently from fetchPch.
	 */
	public static String fetchSn(String spId, String taskId) {
		DBObject mh = new BasicDBObject("SpId", spId);
		mh.put("TaskId", taskId);
		DBObject data = MongoDBManager.getInstance().findOne("sms_task_sn", mh);
		if(data != null && data.containsField("MsgID")) {
			return data.get("MsgID").toString();
		}
		return taskId;
	}
	
	/**
	 * Each document is used whole as the delete filter, as deleteReport(String, DBObject) shows.
	 */
	public static void deleteReportMongo(String collection, List<DBObject> ids) {
		try {
			for (int i = 0; i < ids.size(); i++) {
				deleteReport(collection, ids.get(i));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The endsWith check is true only for an empty string, so empty input is skipped. Empty items
	 * produced by doubled commas are skipped too.
	 */
	public static void deleteReportMongo(String ids) {
		try {
			if(ids != null && !"".endsWith(ids)) {
				String[] idss = ids.split(",");
				for (int i = 0; i < idss.length; i++) {
					String id = idss[i];
					if(id != null && !"".equals(id)) {
						deleteReport(id);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each document is copied with STAT set to "1" and passed as the update, while the original
	 * document serves as the query.
	 */
	public static void updateReportMongo(String collection, List<DBObject> ids) {
		try {
			for (int i = 0; i < ids.size(); i++) {
				DBObject update = new BasicDBObject();
				update.putAll(ids.get(i));
				update.put("STAT", "1");
				logger.info("updateReport:" + update);
				updateReport(collection, update,ids.get(i));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The whole document is the filter, so every one of its fields must still match for the delete
	 * to hit.
	 */
	public static void deleteReport(String collection,DBObject obj) {
		MongoDBManager manager = MongoDBManager.getInstance();
		manager.delete(collection, obj); 
	}


	public static void deleteReportList(String collection,List<DBObject> objs) {
		MongoDBManager manager = MongoDBManager.getInstance();
		manager.deleteBatch(collection, objs);
	}

	/**
	 * new ObjectId throws on text that is not a valid ObjectId, and that exception reaches the
	 * caller.
	 */
	public static void deleteReport(String id) {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject dbo = new BasicDBObject();
		dbo.put("_id", new ObjectId(id));
		manager.delete("api_sms_arrive", dbo); 
		logger.info("delete api_sms_arrive:" + dbo);
	}
	
	public static void updateReport(String collection,DBObject update,DBObject query) {
		MongoDBManager manager = MongoDBManager.getInstance();
		manager.update(collection, update, query);
	}


	/**
	 * Insert failures are logged and thrown again, so that a caller does not delete what was not
	 * copied.
	 */
	public static void insertBatchReportFail(String dbName,List<DBObject> objList) {
		try {
			MongoDBManager instance = MongoDBManager.getInstance();
			instance.insertBatch(dbName,objList);
		} catch (Exception e) {
			logger.error("insertReportFail, size:" + objList.size() + 
					",exception:" + e.getMessage(), e);
			throw e;
		}
	}
	
	public static void insertBatchReportFail(String dbName,String ids) {
		try {
			if(ids != null && !"".equals(ids)) {
				String[] idss = ids.split(",");
				for (int i = 0; i < idss.length; i++) {
					String id = idss[i];
					if(id != null && !"".equals(id)) {
						// Reads the report, copies it to dbName, and only then deletes it. Because
						// the insert rethrows, a failed copy skips the delete, and the outer catch
						// stops processing any remaining ids.
						List<DBObject> reports = getReports(id);
						if(reports != null && reports.size() > 0) {
							insertBatchReportFail(dbName,reports);
							deleteReportMongo(id);
						} else {
							logger.error("insertReportFail, exception:" + reports + 
									",id:" + id);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("insertReportFail, size:" + ids + 
					",exception:" + e.getMessage(), e);
		}
	}
}
