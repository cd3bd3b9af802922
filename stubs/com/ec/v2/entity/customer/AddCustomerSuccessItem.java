// Stand-in for the EC customer SDK, which no registry here serves: the members SCRMReplyPushThread calls.
package com.ec.v2.entity.customer;

public class AddCustomerSuccessItem {

	private int index;
	private long crmId;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getCrmId() {
		return crmId;
	}

	public void setCrmId(long crmId) {
		this.crmId = crmId;
	}
}
