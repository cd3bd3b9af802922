// Stand-in for the EC customer SDK, which no registry here serves: the members SCRMReplyPushThread calls.
// addCustomer posts the customers as JSON to <ec_api_url>/customer/addCustomer with the corp id,
// app id and an MD5 sign of appId + secret + timestamp, and reads the JSON answer.
package com.ec.v2.service;

import com.alibaba.fastjson.JSON;
import com.ec.v2.config.Config;
import com.ec.v2.entity.customer.AddCustomerResp;
import com.ec.v2.entity.customer.AddCustomerVo;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;

public class Customer {

	public static AddCustomerResp addCustomer(AddCustomerVo vo) {
		String timestamp = String.valueOf(System.currentTimeMillis());
		String answer = HttpRequest.post(Config.getApiUrl() + "/customer/addCustomer")
				.header("CORP_ID", String.valueOf(Config.getCorpId())).header("APP_ID", Config.getAppId())
				.header("X-Ec-TimeStamp", timestamp)
				.header("X-Ec-Sign", SecureUtil.md5(Config.getAppId() + Config.getAppSecret() + timestamp))
				.body(JSON.toJSONString(vo), "application/json").execute().body();
		return JSON.parseObject(answer, AddCustomerResp.class);
	}
}
