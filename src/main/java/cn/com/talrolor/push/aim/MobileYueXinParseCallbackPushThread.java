/*
 * Pushes parse results for one SP to its push URL with the same polling loop as the base class,
 * but without a signature. Each round reads up to 1000 unpushed yue_xin_report rows from the past
 * seven days and attaches the local template id. The rows are posted as {parses: [...]}, and the
 * ids are marked pushed only when the reply is "succ" or "0".
 */
package cn.com.talrolor.push.aim;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.util.DbUtil;
import cn.com.talrolor.push.util.HttpClientUtil;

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
 * 网盟解析回执推送
 */
public class MobileYueXinParseCallbackPushThread extends AimParsePushThread {

    private final Logger logger = LoggerFactory.getLogger(MobileYueXinParseCallbackPushThread.class);

    public MobileYueXinParseCallbackPushThread(SpInfo sp) {
        super(sp);
    }

    @Override
    public void push() {
        try {
            List<JSONObject> pushData = getPushData();
            // getPushData returns an empty list on every failure path, never null, so this check
            // cannot throw.
            if (pushData.isEmpty()) {
                logger.info("yuexin push no data,sp:" + sp.getId());
                return;
            }
            StringBuffer ids = new StringBuffer();
            JSONArray pushArray = new JSONArray();
            int i = 0;
            // Each id is collected into the comma list and then removed from the item, so the
            // posted entries carry no id.
            for (JSONObject item : pushData) {
                Long id = item.getLong("id");
                if (i > 0) {
                    ids.append(",");
                }
                ids.append(id);
                item.remove("id");
                pushArray.add(item);
                i++;
            }
            JSONObject putData = new JSONObject();
            putData.put("parses", pushArray);
            String resp = HttpClientUtil.post(sp.getYuexinPushUrl(), putData, "utf8");
            logger.info("mobile yuexin url:" + sp.getYuexinPushUrl() + ",param:" + putData.toJSONString() + ",resp:" + resp);
            // Any other reply, or null, leaves push_state at 0, so the same rows are sent again
            // next round.
            if (resp != null && ("succ".equalsIgnoreCase(resp) || "0".equalsIgnoreCase(resp))) {
                updatePushState(ids.toString());
            } else {
                logger.error("yuexin push error,sp:" + sp.getId() + ",id:" + ids.toString() + ",resp:" + resp);
            }
        } catch (Exception e) {
            logger.error("yuexin push error,sp:" + sp.getId(), e);
        }
    }

    /**
     * 获取推送解析数据
     */
    private List<JSONObject> getPushData() {
        Connection conn = null;
        PreparedStatement ps = null;
        // The limit applies inside the subquery, before the left join. A report row appears once
        // for each matching template row, or once with a null local_id when none matches.
        // parse_time is formatted to text in SQL.
        String sql = "select a.*,b.local_id from (select id, task_id, sp_id, mdn, tpl_id, result, stat_desc, DATE_FORMAT(parse_time, '%Y-%m-%d %H:%i:%s') AS parse_time, factory_type, aim_url, msg_id from yue_xin_report where sp_id = ? and create_time >= str_to_date(?, '%Y-%m-%d %H:%i:%s') and push_state = 0 limit 1000) a left join  kp_template_remote b on a.tpl_id = b.remote_id";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("yuexin push getPushData error,get conn is null");
                return Collections.emptyList();
            }
            ps = conn.prepareStatement(sql);
            ps.setString(1, sp.getId());
            // Lower bound is midnight seven days before now.
            String startTime = dateTimeFormatter.format(LocalDateTime.now().minusDays(7));
            ps.setString(2, startTime);
            logger.info("yuexin push getPushData sql:" + ps);
            ResultSet resultSet = ps.executeQuery();
            List<JSONObject> list = new ArrayList<>();
            while (resultSet.next()) {
                JSONObject item = new JSONObject();
                item.put("id", resultSet.getString("id"));
                item.put("taskId", resultSet.getString("task_id"));
                item.put("appId", resultSet.getString("sp_id"));
                item.put("mdn", resultSet.getString("mdn"));
                item.put("tplId", resultSet.getString("tpl_id"));
                // Null when no kp_template_remote row has remote_id equal to tpl_id.
                item.put("localId", resultSet.getString("local_id"));
                item.put("result", resultSet.getString("result"));
                item.put("parseTime", resultSet.getString("parse_time"));
                item.put("factoryType", resultSet.getString("factory_type"));
                item.put("aimUrl", resultSet.getString("aim_url"));
                list.add(item);
            }
            return list;
        } catch (Exception e) {
            logger.error("yuexin push getPushData error,sp:" + sp.getId(), e);
        } finally {
            DbUtil.closeDbConnection(conn, ps);
        }
        // Reached only after a query exception.
        return Collections.emptyList();
    }

}
