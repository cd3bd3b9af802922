// Stand-in for the EC customer SDK, which no registry here serves: the members SCRMReplyPushThread calls.
package com.ec.v2.entity.customer;

import java.util.List;

public class AddCustomerVo {

	private long optUserId;
	private List<CustomerDetail> list;

	public long getOptUserId() {
		return optUserId;
	}

	public void setOptUserId(long optUserId) {
		this.optUserId = optUserId;
	}

	public List<CustomerDetail> getList() {
		return list;
	}

	public void setList(List<CustomerDetail> list) {
		this.list = list;
	}
}
