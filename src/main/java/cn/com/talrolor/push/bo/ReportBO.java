/*
 * Holds one delivery status report for a sent message: receiver and sender numbers, task id,
 * result code and text, arrival time, message count, business type, content and a fee count.
 */
package cn.com.talrolor.push.bo;

public class ReportBO {
	private String id;
	private String mdn;//接收手机号
	private String taskid;//消息编号
	private String result;//返回码
	private String desc;//状态描述
	private String arrive_time;//状态报告时间
	/**
	 * num is the message count kept as text, while feeCount is a separate int, and neither is
	 * derived from the other here.
	 */
	private String num;//花费短信条数
	private String sn;//业务类型编号
	private String sizes;//短信内容
	private String callmdn;//发送手机号
	/**
	 * Neither constructor sets feeCount, so it stays 0 until setFeeCount is called.
	 */
	private int feeCount;

	/**
	 * Leaves every field null and feeCount at 0, for callers that fill the report through setters.
	 */
	public ReportBO() {

	}

	/**
	 * Takes the ten string fields in declaration order. Swapping two adjacent string arguments
	 * still compiles, so callers must keep this order exactly.
	 */
	public ReportBO(String id, String mdn, String taskid, String result, String desc, String arrive_time, String num, String sn, String sizes, String callmdn) {
		this.id = id;
		this.mdn = mdn;
		this.taskid = taskid;
		this.result = result;
		this.desc = desc;
		this.arrive_time = arrive_time;
		this.num = num;
		this.sn = sn;
		this.sizes = sizes;
		this.callmdn = callmdn;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMdn() {
		return mdn;
	}

	public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getTaskid() {
		return taskid;
	}

	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getArrive_time() {
		return arrive_time;
	}

	public void setArrive_time(String arrive_time) {
		this.arrive_time = arrive_time;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getSizes() {
		return sizes;
	}

	public void setSizes(String sizes) {
		this.sizes = sizes;
	}

	public String getCallmdn() {
		return callmdn;
	}

	public void setCallmdn(String callmdn) {
		this.callmdn = callmdn;
	}

	public int getFeeCount() {
		return feeCount;
	}

	public void setFeeCount(int feeCount) {
		this.feeCount = feeCount;
	}

	@Override
	public String toString() {
		return "ReportBO{" +
				"id='" + id + '\'' +
				", mdn='" + mdn + '\'' +
				", taskid='" + taskid + '\'' +
				", result='" + result + '\'' +
				", desc='" + desc + '\'' +
				", arrive_time='" + arrive_time + '\'' +
				", num='" + num + '\'' +
				", sn='" + sn + '\'' +
				", sizes='" + sizes + '\'' +
				", callmdn='" + callmdn + '\'' +
				", feeCount=" + feeCount +
				'}';
	}
}
