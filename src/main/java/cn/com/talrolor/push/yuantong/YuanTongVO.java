/*
 * Plain bean for one report part in the YuanTong format: six fields, each with a getter and a
 * setter and no logic, so values come back exactly as they were set.
 */
package cn.com.talrolor.push.yuantong;

/**
 * One report part of the YuanTong format.
 */
public class YuanTongVO {

	private String customerNo;
	private String msgId;
	private String desc;
	private String result;
	/**
	 * seqIndex and seqNo default to 0 when never set, while the String fields stay null.
	 */
	private int seqIndex;
	private int seqNo;

	public String getCustomerNo() {
		return customerNo;
	}

	public void setCustomerNo(String customerNo) {
		this.customerNo = customerNo;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public int getSeqIndex() {
		return seqIndex;
	}

	public void setSeqIndex(int seqIndex) {
		this.seqIndex = seqIndex;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}
}
