// Stand-in for the Ant unicontact SDK, which no registry here serves: the members the push threads call.
package com.antgroup.antchain.openapi.unicontact.models;

public class CallbackSmsUpRequest {

	public String type;
	public String phoneNumber;
	public String sendTime;
	public String content;
	public String signName;
	public String appKey;
	public String destCode;
	public long sequenceId;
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

	public void setContent(String content) {
		this.content = content;
	}

	public void setSignName(String signName) {
		this.signName = signName;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setDestCode(String destCode) {
		this.destCode = destCode;
	}

	public void setSequenceId(long sequenceId) {
		this.sequenceId = sequenceId;
	}

	public void setProductInstanceId(String productInstanceId) {
		this.productInstanceId = productInstanceId;
	}
}
