// Stand-in for the Ant unicontact SDK, which no registry here serves: the members the push threads call.
// Each call posts the request's fields as JSON, with its method name and access key, signed by
// HmacSHA256 of the body under the access secret, to protocol://endpoint/gateway.do, and reads
// result_code and result_msg from the JSON answer.
package com.antgroup.antchain.openapi.unicontact;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.antgroup.antchain.openapi.unicontact.models.CallbackSmsStatusRequest;
import com.antgroup.antchain.openapi.unicontact.models.CallbackSmsStatusResponse;
import com.antgroup.antchain.openapi.unicontact.models.CallbackSmsUpRequest;
import com.antgroup.antchain.openapi.unicontact.models.CallbackSmsUpResponse;
import com.antgroup.antchain.openapi.unicontact.models.Config;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;

public class Client {

	private final Config config;

	public Client(Config config) {
		this.config = config;
	}

	public CallbackSmsStatusResponse callbackSmsStatus(CallbackSmsStatusRequest request) {
		JSONObject answer = call("antchain.unicontact.callback.sms.status", request);
		return new CallbackSmsStatusResponse(answer.getString("result_code"), answer.getString("result_msg"));
	}

	public CallbackSmsUpResponse callbackSmsUp(CallbackSmsUpRequest request) {
		JSONObject answer = call("antchain.unicontact.callback.sms.up", request);
		return new CallbackSmsUpResponse(answer.getString("result_code"), answer.getString("result_msg"));
	}

	private JSONObject call(String method, Object request) {
		JSONObject body = (JSONObject) JSON.toJSON(request);
		body.put("method", method);
		body.put("access_key", config.getAccessKeyId());
		String text = body.toJSONString();
		String url = config.getProtocol().toLowerCase() + "://" + config.getEndpoint() + "/gateway.do";
		String answer = HttpRequest.post(url).header("sign", SecureUtil.hmacSha256(config.getAccessKeySecret()).digestHex(text))
				.body(text, "application/json").execute().body();
		return JSON.parseObject(answer);
	}
}
