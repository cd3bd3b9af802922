/*
 * Returns the current salt for an SP. A copy cached in Redis is served while its expireMiles lies
 * in the future; otherwise the remote service is asked, at a URL that is itself read from Redis.
 * addSalt turns a successful response into a Salt and caches it per SP for 30 minutes. getSalt
 * returns a new Salt on any failure instead of throwing.
 */
package cn.com.talrolor.push.pingan;

import cn.com.talrolor.push.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 获取平安最新盐值
 */
public class PinganGetSaltKeyUtils {
    private static Logger logger = LoggerFactory.getLogger(PinganGetSaltKeyUtils.class);
    /**
     * Redis key under which the salt service URL is stored.
     */
    private static String pingan_getSaltKey_key = "pingan_getSaltKey_url";
    /**
     * Prefix to which the SP id is appended, giving one cache entry per SP.
     */
    private static String pingan_salt_redis_key = "pingan_salt_redis_key_";

    public static Salt getSalt(String spId, String saltId) {
        try {
            //先查缓存，未过期则直接返回
            String json = JedisUtil.get(pingan_salt_redis_key + spId);
            // The cache is keyed only by spId, so an unexpired cached salt is returned even when a
            // different saltId is requested.
            if (StringUtils.isNotBlank(json)) {
                Salt salt = JSON.parseObject(json, Salt.class);
                if (salt != null) {
                    if (salt.getExpireMiles() != null) {
                        // expireMiles is compared with the current epoch milliseconds; a cached
                        // salt without it is treated as expired.
                        if (salt.getExpireMiles() > System.currentTimeMillis()) {
                            return salt;
                        }
                    }
                }
            }
            Map<String, String> paramMap = new HashMap<>();
            if (StringUtils.isNotBlank(saltId)) {
                paramMap.put("saltId", saltId);
            }
            String url = JedisUtil.get(pingan_getSaltKey_key);
            // A null or non-JSON reply makes the following getString throw; the catch below logs
            // it and a new Salt is returned.
            String resp = PinganRequestHttpUtils.post(spId,url, JSONObject.toJSONString(paramMap), "utf-8");
            JSONObject jsonObject = JSONObject.parseObject(resp);
            String errMsg = "";
            if ("0".equals(jsonObject.getString("code"))) {
                Salt salt = addSalt(spId, jsonObject);
                // When a saltId is given, the salt is returned even if it has already expired.
                if (StringUtils.isNotBlank(saltId)) {//有值，查询指定saltId
                    return salt;
                } else {
                    if (salt.getExpireMiles() != null && salt.getExpireMiles() > System.currentTimeMillis()) {
                        return salt;
                    }
                    // Without a saltId, an expired answer triggers one more request with empty
                    // params, and that result is returned without checking its expiry.
                    resp = PinganRequestHttpUtils.post(spId,url, JSONObject.toJSONString(new HashMap<>()), "utf-8");
                    jsonObject = JSONObject.parseObject(resp);
                    if ("0".equals(jsonObject.getString("code"))) {
                        salt = addSalt(spId, jsonObject);
                        return salt;
                    } else {
                        errMsg = jsonObject.getString("msg");
                    }
                }
            } else {
                errMsg = jsonObject.getString("msg");
            }
            logger.error("获取平安认证密码盐值失败,原因是：" + errMsg);
        } catch (Exception e) {
            logger.error("获取平安认证密码盐值失败", e);
        }
        // Reached after a logged failure or exception, so callers see no exception and get a Salt
        // built without any response data.
        return new Salt();
    }

    //将解析内容放进缓存
    private static Salt addSalt(String spId, JSONObject jsonObject) {
        String saltKey = jsonObject.getString("saltKey");
        String saltId = jsonObject.getString("saltId");
        Long expireMiles = jsonObject.getLong("expireMiles");

        Salt salt = new Salt();
        salt.setSpId(spId);
        salt.setSaltId(saltId);
        salt.setSaltKey(saltKey);
        salt.setExpireMiles(expireMiles);
        // The 30-minute Redis lifetime is independent of expireMiles. With expireMiles 10 minutes
        // ahead, the entry is served for 10 minutes and then refetched. With expireMiles 2 hours
        // ahead, it is refetched after 30 minutes, once the entry is gone.
        JedisUtil.set(pingan_salt_redis_key + spId, JSON.toJSONString(salt), 30L, TimeUnit.MINUTES);
        return salt;
    }

    /**
     * Prints a sample cached Salt as JSON, with a one-day expiry, to stderr; it makes no request
     * and does not touch the cache.
     */
    public static void main(String[] args) {
        Salt salt = new Salt();
        salt.setSpId("2441");
        salt.setSaltId("saltId");
        salt.setSaltKey("saltKey");
        salt.setExpireMiles(DateUtils.addDays(new Date(), 1).getTime());
        System.err.println(JSON.toJSONString(salt));
    }
}
