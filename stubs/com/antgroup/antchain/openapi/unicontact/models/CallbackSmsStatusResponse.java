// Stand-in for the Ant unicontact SDK, which no registry here serves: the members the push threads call.
package com.antgroup.antchain.openapi.unicontact.models;

public class CallbackSmsStatusResponse {

	private final String resultCode;
	private final String resultMsg;

	public CallbackSmsStatusResponse(String resultCode, String resultMsg) {
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}
}
