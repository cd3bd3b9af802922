/*
 * Builds maps of SpInfo keyed by sp id from two sources: a text file under the configured sync
 * path, and a join of three database tables. Both methods are static and share only the file path,
 * which is computed once when the class loads. The file loader returns an empty or partial map on
 * failure, while the database loader returns null on any exception, so callers see two different
 * failure shapes.
 */
package cn.com.talrolor.push.dao;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.util.DbUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.Sm4Util;
import cn.com.talrolor.push.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpInfoDAO {
	private static final Logger logger = LoggerFactory.getLogger(SpInfoDAO.class);	
	
	/**
	 * Resolved once at class load from the "sync_file_path" setting plus push_spinfo/spinfo_file,
	 * so a later change to that setting has no effect until the class is reloaded.
	 */
	private static String push_spinfo_file = SystemMessage.getString("sync_file_path")+File.separator+"push_spinfo"+File.separator+"spinfo_file";
	
	/**
	 * Each line is "spId;reportUrl,replyUrl,threadSize,pushType". Lines without ';' or whose part
	 * after ';' does not split into exactly four fields are skipped, and a repeated id replaces the earlier
	 * entry. Any exception stops reading and returns what was parsed so far, so a missing file
	 * gives an empty map, never null.
	 */
	public static Map<String, SpInfo> getPushSpInfo(){
		LineNumberReader read = null;
		Map<String, SpInfo> map = new HashMap<String, SpInfo>();
		try {	
			logger.info("read push spinfo file:"+push_spinfo_file);
			File file = new File(push_spinfo_file);
			read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			String line = null;
			while((line=read.readLine())!=null){
				// The limit of 2 keeps any further ';' inside the field part, where it ends up in
				// one of the comma fields.
				String[] ss = line.split(";", 2);
				String spId = ss[0];
				String spInfoStr = ss.length > 1 ? ss[1] : "";
				// String.split drops trailing empty strings, so "a,b,5," yields three fields and
				// the line is skipped, while "a,b,5,x" yields four.
				String[] spInfoArr = spInfoStr.split(",");
				if(spInfoArr.length == 4){
					SpInfo sp  = new SpInfo();
					sp.setId(spId);
					sp.setReportUrl(spInfoArr[0]);
					sp.setReplyUrl(spInfoArr[1]);
					// A thread size with spaces or letters, such as " 5", makes Integer.valueOf
					// throw, which ends reading at that line.
					sp.setThreadSize(Integer.valueOf(spInfoArr[2]));
					sp.setPushType(spInfoArr[3]);
					map.put(spId, sp);
				}		
			}
			logger.info("read push spinfo size:"+map.size());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(read!=null){
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	//报告推送
	public static Map<String, SpInfo> getApiSP() {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, SpInfo> map = new HashMap<String, SpInfo>();
		try {
			conn = DbUtil.getConnection();
			// Keeps only sps with status 1, is_lock 1 and PUSH_FLAG 1 that have a role_id 0 user
			// row; if an sp has several such user rows, each becomes a result row and the last one
			// read replaces the others in the map.
			String hql = "select t1.id,t2.REPORT_URL,t2.REPLY_URL,t2.PUSH_FLAG,t2.PUSH_BUYUN,"
                    + "t2.PUSH_RECEIVER,t2.PUSH_PSWD,t2.batch_api_sms,t2.fixed_length,t2.zt_ms ,t1.is_open_transfer,"
                    + "t3.pawd,t3.username,t1.channel_callmdn,t2.yuexin_push,t2.push_limit,t2.mms_reply_url,"
                    + "t3.token,t2.mms_sign_report_push from sms_sp_info t1,"
                    + "sms_sp_user_info t3,"
                    + "sms_api_setting t2 where t1.id=t2.SP_ID and t1.id=t3.SP_ID and t3.role_id=0 and t1.status=1 and t1.is_lock=1 and t2.PUSH_FLAG=1";
			stmt = conn.prepareStatement(hql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				SpInfo sp = new SpInfo();
				sp.setId(rs.getString(1));
				sp.setReportUrl(rs.getString(2));
				sp.setReplyUrl(rs.getString(3));
				// Column 4 (PUSH_FLAG) is selected but never read, and column 5 is stored as
				// returned, so it may be null, unlike columns 6 and 7.
				sp.setPush_buyun(rs.getString(5));
				sp.setPush_receiver(rs.getString(6)==null?"":rs.getString(6));
				sp.setPush_pswd(rs.getString(7)==null?"":rs.getString(7));
				sp.setBatchApiSms(rs.getString("batch_api_sms")==null?"":rs.getString("batch_api_sms"));
				sp.setFixedLength(rs.getString("fixed_length")==null?"":rs.getString("fixed_length"));
				sp.setZtSms(rs.getString("zt_ms")==null?"":rs.getString("zt_ms"));
				sp.setPwd(rs.getString("pawd")==null?"":rs.getString("pawd"));
				sp.setUsername(rs.getString("username")==null?"":rs.getString("username"));
				// A null channel_callmdn defaults to "0" rather than the empty string used for the
				// other columns.
				sp.setChannel_callmdn(rs.getString("channel_callmdn")==null?"0":rs.getString("channel_callmdn"));
				// isBlank also turns whitespace-only values into "".
				sp.setYuexinPushUrl(StringUtils.isBlank(rs.getString("yuexin_push"))?"":rs.getString("yuexin_push"));
				sp.setPushLimit(StringUtils.isBlank(rs.getString("push_limit"))?"":rs.getString("push_limit"));
				sp.setMms_reply_url(StringUtils.isBlank(rs.getString("mms_reply_url"))?"":rs.getString("mms_reply_url"));
                String sm4HexKey = "";
                try {
                    String pwd = rs.getString("pawd")==null?"":rs.getString("pawd");
                    // The derived key is the MD5 of the SM3 hash of the password followed by the
                    // sp id; if hashing throws, the key stays "" and the row is still loaded.
                    sm4HexKey = MD5Util.getMD5(Sm4Util.sm3(pwd + rs.getString(1)));
                }catch (Exception e){
                    logger.error("sm4HexKey加密失败", e);
                }
                // A stored token column always wins, and the derived key is used only when that
                // column is null.
                sp.setToken(rs.getString("token")==null?sm4HexKey:rs.getString("token"));
                String mmsSignReportPushUrl = rs.getString("mms_sign_report_push");
				sp.setMmsSignReportPushUrl(mmsSignReportPushUrl==null?"":mmsSignReportPushUrl);
				try {				
					// A read failure here is swallowed, leaving whatever default SpInfo holds for
					// this flag.
					sp.setIsOpenTransfer(rs.getInt("is_open_transfer"));
				} catch (Exception e) {
				}
				map.put(sp.getId(), sp);
			}
			return map;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure, including a failed connection, discards rows already read and returns
			// null instead of a partial map.
			return null;
		} finally {
			// The ResultSet is not closed directly; under JDBC, closing its statement closes it.
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
