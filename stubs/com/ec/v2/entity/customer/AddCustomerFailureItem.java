// Stand-in for the EC customer SDK, which no registry here serves: the members SCRMReplyPushThread calls.
package com.ec.v2.entity.customer;

public class AddCustomerFailureItem {

	private int index;
	private String msg;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
