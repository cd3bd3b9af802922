/*
 * Mutable bean for one delivery report in the JingDongYun shape, holding phone, request id, report
 * type, status and error code, each with a getter and setter.
 */
package cn.com.talrolor.push.bo;

/**
 * One delivery report of the JingDongYun format.
 */
public class JingDongYunReportBO {

	private String phone;
	private String requestId;
	/**
	 * The two int fields start at 0 and the strings at null, so a status of 0 can't be told from
	 * one never set.
	 */
	private int reportType;
	private int status;
	private String errorCode;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
