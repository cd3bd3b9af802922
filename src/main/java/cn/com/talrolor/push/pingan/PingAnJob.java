/*
 * Quartz job that sends the channel pool records to the check URL in one request per SP. send
 * loads the records with a null filter and groups them by spId. For each group it copies every
 * record into a view object and posts messages and requestId through PinganRequestHttpUtils,
 * logging any response whose code is not "0". execute only wraps send, so a failure is logged with
 * its stack trace instead of reaching the scheduler.
 */
package cn.com.talrolor.push.pingan;

import cn.com.talrolor.push.bo.PingAnChannelPool;
import cn.com.talrolor.push.dao.PingAnChannelPoolDAO;
import cn.com.talrolor.push.util.SequeuesHandler;
import cn.com.talrolor.push.util.SystemMessage;
import cn.com.talrolor.push.vo.PingAnChannelPoolVO;
import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingAnJob implements Job {
    private Logger logger = LoggerFactory.getLogger(PingAnJob.class);

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            logger.info("平安通道池任务开始执行");
            send();
        } catch (Exception e) {
            // Any exception that escapes send ends the run, including one thrown while handling a
            // later group, so the remaining SPs are not sent.
            StringWriter stringWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(stringWriter);
            e.printStackTrace(writer);
            StringBuffer buffer = stringWriter.getBuffer();
            logger.error("平安通道池0点批量推送接口出错:" + buffer.toString());
        }
    }

    public void send() throws Exception {
        String SMS_CHANNEL_POOL_CHECK_URL = SystemMessage.getString("SMS_CHANNEL_POOL_CHECK_URL");
        //获取全部数据，按spId分组推送
        List<PingAnChannelPool> list = PingAnChannelPoolDAO.getList(null);

        // groupingBy throws NullPointerException for a record with a null spId, which aborts the
        // whole send.
        Map<String, List<PingAnChannelPool>> listMap = list.stream().collect(Collectors.groupingBy(PingAnChannelPool::getSpId));


        listMap.forEach((k,v)->{

            Map<String, Object> poolList = new HashMap<>();

            List<PingAnChannelPoolVO> message = v.stream().map(e -> {
                PingAnChannelPoolVO vo = new PingAnChannelPoolVO();
                BeanUtil.copyProperties(e, vo);
                return vo;
            }).collect(Collectors.toList());
            poolList.put("messages", message);
            // Each SP's request gets its own id from SequeuesHandler.nextId.
            poolList.put("requestId", SequeuesHandler.nextId());
            String params = JSONObject.toJSONString(poolList);
            String result = null;
            try {
                // k, the group's spId, is passed first along with the URL; when this call throws,
                // result stays null.
                result = PinganRequestHttpUtils.post(k,SMS_CHANNEL_POOL_CHECK_URL, params, "utf-8");
            } catch (Exception e) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter writer = new PrintWriter(stringWriter);
                e.printStackTrace(writer);
                StringBuffer buffer = stringWriter.getBuffer();
                logger.error("平安通道池推送接口发送出错:" + buffer.toString());
            }
            // fastjson returns null for null text, so a failed post is logged below as a failure
            // with result null instead of throwing.
            JSONObject jsonObject = JSONObject.parseObject(result);
            String code = jsonObject == null ? null : jsonObject.getString("code");
            if (!StringUtils.equals(code, "0")) {
                logger.error("平安0点批量推送接口失败，结果：{}", result);
            }
        });
    }
}
