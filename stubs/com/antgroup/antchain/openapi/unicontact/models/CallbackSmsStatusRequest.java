// Stand-in for the Ant unicontact SDK, which no registry here serves: the members the push threads call.
package com.antgroup.antchain.openapi.unicontact.models;

/**
 * Fields here are public and setters return void, whereas the published SDK's generated models
 * extend TeaModel and their setters return the request for chaining.
 */
public class CallbackSmsStatusRequest {

	public String type;
	public String phoneNumber;
	public String sendTime;
	public String reportTime;
	public boolean success;
	public String errCode;
	public String errMsg;
	public String smsSize;
	public String bizId;
	public String bizProperties;
	public String city;
	public String serviceProvider;
	public String productInstanceId;

	public void setType(String type) {
		this.type = type;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public void setSmsSize(String smsSize) {
		this.smsSize = smsSize;
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public void setBizProperties(String bizProperties) {
		this.bizProperties = bizProperties;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setServiceProvider(String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public void setProductInstanceId(String productInstanceId) {
		this.productInstanceId = productInstanceId;
	}
}
