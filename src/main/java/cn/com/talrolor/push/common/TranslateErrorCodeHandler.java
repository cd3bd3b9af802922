/*
 * Holds one shared instance that maps delivery-report status codes, such as "DELIVERED" or
 * "DB:1035", to Chinese descriptions. The table is filled once in the private constructor and only
 * read afterwards, so callers reach it through getInstance() and then translateErrorCode().
 */
package cn.com.talrolor.push.common;

import java.util.HashMap;
import java.util.Map;

public class TranslateErrorCodeHandler {

    /**
     * Built eagerly when the class loads, so the map is complete before any caller can obtain the
     * instance.
     */
    private final static TranslateErrorCodeHandler instance = new TranslateErrorCodeHandler();

    private final Map<String, String> errorCodeMap = new HashMap<>();

    private TranslateErrorCodeHandler(){
        this.errorCodeMap.put("DELIVERED","用户接收成功");
        this.errorCodeMap.put("DB:1035","一客一签缺少签名信息被拦截");
        this.errorCodeMap.put("wordNum","通道字数限制");
        this.errorCodeMap.put("black","黑名单限制");
        this.errorCodeMap.put("DB:1037","频次限制");
        this.errorCodeMap.put("DB:0007","关键字拦截");
        this.errorCodeMap.put("DB:1040","企业签名库不存在");
        this.errorCodeMap.put("GB:0007","地区限制");
        this.errorCodeMap.put("GB:1032","重复短信");
        this.errorCodeMap.put("DB:1043","靓号拦截");
        this.errorCodeMap.put("DB:1036","企业发送时间验证失败");
        this.errorCodeMap.put("DB:1044","每日发送限制");
        this.errorCodeMap.put("DB:1065","签名过长");
        this.errorCodeMap.put("DB:1045","非法号码");
        this.errorCodeMap.put("DB:1046","签名后置拦截");
        this.errorCodeMap.put("DB:1047","多签名拦截");
        this.errorCodeMap.put("DB:1048","超速拦截");
        this.errorCodeMap.put("DB:1052","每月发送限制");
        this.errorCodeMap.put("DB:1050","短信内容包含固定格式拦截");
        this.errorCodeMap.put("DB:1053","缺少退订提示语");
        this.errorCodeMap.put("DB:1054","错误接入号");
        this.errorCodeMap.put("DB:1055","日发送限制前置拦截");
        this.errorCodeMap.put("DB:1056","月发送限制前置拦截");
        this.errorCodeMap.put("DB:1069","号码前缀拦截");
        this.errorCodeMap.put("DB:1057","签名内容(中文,数字,字母)合法性验证失败");
        this.errorCodeMap.put("DB:1070","时间段发送量策略拦截");
        this.errorCodeMap.put("DB:1071","发送内容禁止携带号码拦截");
        this.errorCodeMap.put("DB:1072","相同内容拦截");
        this.errorCodeMap.put("DB:1083","白词库拦截");
        this.errorCodeMap.put("DB:1090","通道签名与扩展不对应拦截");
        this.errorCodeMap.put("DB:1201","通道日发送限制");
    }

    public static TranslateErrorCodeHandler getInstance(){
        return instance;
    }

    public String translateErrorCode(String errorCode){

        // The lookup is an exact, case-sensitive key match. Any code not in the table gets the
        // fixed fallback text rather than null, including null, which HashMap accepts as a key.
        // For example, "DB:9999" or "db:1035" both return the fallback.
        return this.errorCodeMap.getOrDefault(errorCode,"未知");
    }

}
