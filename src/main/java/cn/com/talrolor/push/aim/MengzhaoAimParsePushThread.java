/*
 * Each push round reads up to 1000 unpushed yue_xin_report rows for this SP, created since
 * midnight seven days ago. It removes their ids, signs the array, and posts {sign, report} to the
 * SP's push URL. Only a "success" reply (any case) marks the collected ids pushed through
 * updatePushState. Otherwise the rows keep push_state 0 and are read again in a later round.
 */
package cn.com.talrolor.push.aim;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.util.DbUtil;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网盟解析推送
 */
public class MengzhaoAimParsePushThread extends AimParsePushThread {

    private final Logger logger = LoggerFactory.getLogger(MengzhaoAimParsePushThread.class);

    public MengzhaoAimParsePushThread(SpInfo sp) {
        super(sp);
    }

    @Override
    public void push() {
        try {
            List<JSONObject> pushData = getPushData();
            // getPushData returns null after a query exception and an empty list when no
            // connection was obtained.
            if (pushData == null || (pushData != null && pushData.size() == 0)) {
                logger.info("mobile yuexin push no data,sp:" + sp.getId());
                return;
            }
            logger.info("mobile yuexin push data,sp:" + sp.getId() + ",len:" + pushData.size());

            String pwd = sp.getPwd();
            JSONArray array = new JSONArray();
            StringBuffer sb = new StringBuffer();
            int i = 0;
            // Each id is removed from its item before the item is added to the array, so ids are
            // not sent but are gathered into a comma list, e.g. ids 4 and 7 give "4,7".
            for (JSONObject item : pushData) {
                Long id = item.getLong("id");
                item.remove("id");
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(id);
                array.add(item);
                i++;
            }
            JSONObject putData = new JSONObject();
            // The MD5 covers the SP password followed by the array's JSON with ids already
            // removed.
            String key = MD5Util.getMD5(pwd + array.toJSONString());
            putData.put("sign", key);
            putData.put("report", array);
            String resp = HttpClientUtil.post(sp.getYuexinPushUrl(), putData, "utf8");
            logger.info("mobile yuexin url:" + sp.getYuexinPushUrl() + ",key:" + key + ",param:" + putData.toJSONString() + ",resp:" + resp);
            // A null reply or any other text leaves the rows unmarked.
            if (resp != null && resp.equalsIgnoreCase("success")) {
                updatePushState(sb.toString());
            } else {
                logger.error("mobile yuexin push error,sp:" + sp.getId() + ",id:" + sb.toString() + ",resp:" + resp);
            }
        } catch (Exception e) {
            logger.error("mobile yuexin push error,sp:" + sp.getId(), e);
        }
    }

    /**
     * 获取推送解析数据
     */
    private List<JSONObject> getPushData() {
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = "select id, task_id, sp_id, mdn, tpl_id, result, stat_desc, create_time, parse_time, factory_type, factory_tpl_id, aim_url, msg_id, msg_type, push_state from yue_xin_report where sp_id = ? and create_time >= str_to_date(?, '%Y-%m-%d %H:%i:%s') and push_state = 0 limit 1000";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("mobile yuexin push getPushData error,get conn is null");
                return Collections.emptyList();
            }
            ps = conn.prepareStatement(sql);
            ps.setString(1, sp.getId());
            // Lower bound is midnight seven days before now.
            String startTime = dateTimeFormatter.format(LocalDateTime.now().minusDays(7));
            ps.setString(2, startTime);
            logger.info("mobile yuexin push getPushData sql:" + ps);
            ResultSet resultSet = ps.executeQuery();
            List<JSONObject> list = new ArrayList<>();
            while (resultSet.next()) {
                JSONObject item = new JSONObject();
                // The id is read as a string and later read back with getLong. task_id is sent as
                // msgId and parse_time as countime.
                item.put("id", resultSet.getString("id"));
                item.put("msgId", resultSet.getString("task_id"));
                item.put("tplId", resultSet.getString("tpl_id"));
                item.put("countime", resultSet.getString("parse_time"));
                item.put("factoryType", resultSet.getString("factory_type"));
                item.put("factoryTplId", resultSet.getString("factory_tpl_id"));
                item.put("aimUrl", resultSet.getString("aim_url"));
                list.add(item);
            }
            return list;
        } catch (Exception e) {
            logger.error("mobile yuexin push getPushData error,sp:" + sp.getId(), e);
        } finally {
            DbUtil.closeDbConnection(conn, ps);
        }
        // Reached only when the query threw.
        return null;
    }

}
