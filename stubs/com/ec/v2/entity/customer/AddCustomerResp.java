// Stand-in for the EC customer SDK, which no registry here serves: the members SCRMReplyPushThread calls.
package com.ec.v2.entity.customer;

import java.util.ArrayList;
import java.util.List;

public class AddCustomerResp {

	private int code;
	private String msg;
	private Data data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data {

		private List<AddCustomerSuccessItem> successIdList = new ArrayList<AddCustomerSuccessItem>();
		private List<AddCustomerFailureItem> failureList = new ArrayList<AddCustomerFailureItem>();

		public List<AddCustomerSuccessItem> getSuccessIdList() {
			return successIdList;
		}

		public void setSuccessIdList(List<AddCustomerSuccessItem> successIdList) {
			this.successIdList = successIdList;
		}

		public List<AddCustomerFailureItem> getFailureList() {
			return failureList;
		}

		public void setFailureList(List<AddCustomerFailureItem> failureList) {
			this.failureList = failureList;
		}
	}
}
