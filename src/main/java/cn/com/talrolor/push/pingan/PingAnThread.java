/*
 * Endless worker that takes ids from the Redis list pingan_channel_pool and pushes each id's
 * channel pool records to the push URL. Each send pops one id from the right end, loads its
 * records and posts them as messages under the first record's spId. When the code is not "0" it
 * retries up to twice, waiting 5 s before the first retry and 180 s before the second. With no id
 * queued it sleeps 1 s, so the loop does not spin.
 */
package cn.com.talrolor.push.pingan;

import cn.com.talrolor.push.bo.PingAnChannelPool;
import cn.com.talrolor.push.dao.PingAnChannelPoolDAO;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.SystemMessage;
import cn.com.talrolor.push.vo.PingAnChannelPoolVO;
import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingAnThread extends Thread {
    private Logger logger = LoggerFactory.getLogger(PingAnThread.class);
    public static String PING_AN_CHANNEL_POOL = "pingan_channel_pool";


    @Override
    public void run() {
        // There is no stop condition; a failed send is logged and the next id is popped straight
        // away.
        while (true) {
            try {
                send();
            } catch (Exception e) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter writer = new PrintWriter(stringWriter);
                e.printStackTrace(writer);
                StringBuffer buffer = stringWriter.getBuffer();
                logger.error("平安通道池批量推送接口出错:" + buffer.toString());
            }
        }
    }


    public void send() throws Exception {
        String SMS_CHANNEL_POOL_PUSH = SystemMessage.getString("SMS_CHANNEL_POOL_PUSH");

        //获取id
        String id = JedisUtil.rpop(PING_AN_CHANNEL_POOL);
        if (Objects.nonNull(id)) {
            //根据id获取数据
            List<PingAnChannelPool> list = PingAnChannelPoolDAO.getList(id);
            // An id with no records is dropped without any request.
            if (list.size()>0){
                Map<String, List<PingAnChannelPoolVO>> poolList = new HashMap<>();
                List<PingAnChannelPoolVO> message = list.stream().map(e -> {
                    PingAnChannelPoolVO vo = new PingAnChannelPoolVO();
                    BeanUtil.copyProperties(e, vo);
                    return vo;
                }).collect(Collectors.toList());
                poolList.put("messages", message);
                String params = JSONObject.toJSONString(poolList);
                // All records of the id are sent under the spId of the first one.
                String result = PinganRequestHttpUtils.post(list.get(0).getSpId(),SMS_CHANNEL_POOL_PUSH, params, "utf-8");
                JSONObject jsonObject = JSONObject.parseObject(result);
                // A null response makes jsonObject null and this call throw, which ends this send
                // without retries; run logs the exception.
                String code = jsonObject.getString("code");
                if (!StringUtils.equals(code, "0")) {
                    Thread.sleep(5000);
                    result = PinganRequestHttpUtils.post(list.get(0).getSpId(),SMS_CHANNEL_POOL_PUSH, params, "utf-8");
                    code = JSONObject.parseObject(result).getString("code");
                    if (!StringUtils.equals(code, "0")) {
                        // Three failures take about 185 s plus request time, and no other id is
                        // popped meanwhile.
                        Thread.sleep(180000);
                        result = PinganRequestHttpUtils.post(list.get(0).getSpId(),SMS_CHANNEL_POOL_PUSH, params, "utf-8");
                        code = JSONObject.parseObject(result).getString("code");
                    }
                }
                // Reached after one, two or three attempts; only the last result is logged,
                // together with the id.
                if (!StringUtils.equals(code, "0")) {
                    logger.error("平安批量推送接口失败，结果：{}, 结果ID:{}", result, id);
                }
            }
        } else {
            Thread.sleep(1000);
        }
    }
}
