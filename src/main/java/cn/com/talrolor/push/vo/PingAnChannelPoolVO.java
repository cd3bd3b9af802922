/*
 * Plain serializable value object describing one entry of a channel pool. Every field, including
 * counts, dates and flags, is held as a String behind a matching getter and setter, so callers
 * must parse numeric and date values themselves.
 */
package cn.com.talrolor.push.vo;

import java.io.Serializable;

public class PingAnChannelPoolVO implements Serializable {
	/**
	 * account
	 */
	private String account;
	/**
	 * 网关类型
	 */
	private String gateType;
	/**
	 * 实际sp号
	 */
	private String realSPNumber;
	/**
	 * 签名
	 */
	private String signName;
	/**
	 * sp号池中实际分配的负载量
	 */
	private String spLoadArea;
	/**
	 * 剩余可用量
	 */
	private String spUsableArea;
	/**
	 * 修改日期
	 */
	private String modifyDate;
	/**
	 * 0正常、1黑名单
	 */
	private String spType;
	/**
	 * 自增id
	 */
	private String modifyFlag;
	/**
	 * 内部主键
	 */
	private String requestId;

	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getGateType() {
		return gateType;
	}
	public void setGateType(String gateType) {
		this.gateType = gateType;
	}
	public String getRealSPNumber() {
		return realSPNumber;
	}
	public void setRealSPNumber(String realSPNumber) {
		this.realSPNumber = realSPNumber;
	}
	public String getSignName() {
		return signName;
	}
	public void setSignName(String signName) {
		this.signName = signName;
	}
	/**
	 * Load and remaining capacity are strings too; arithmetic on them needs parsing first and will
	 * fail on an empty or non-numeric value.
	 */
	public String getSpLoadArea() {
		return spLoadArea;
	}
	public void setSpLoadArea(String spLoadArea) {
		this.spLoadArea = spLoadArea;
	}
	public String getSpUsableArea() {
		return spUsableArea;
	}
	public void setSpUsableArea(String spUsableArea) {
		this.spUsableArea = spUsableArea;
	}
	public String getModifyDate() {
		return modifyDate;
	}
	public void setModifyDate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	/**
	 * The value is the text "0" for normal or "1" for blacklisted, so compare it as a string, not
	 * as a number.
	 */
	public String getSpType() {
		return spType;
	}
	public void setSpType(String spType) {
		this.spType = spType;
	}
	public String getModifyFlag() {
		return modifyFlag;
	}
	public void setModifyFlag(String modifyFlag) {
		this.modifyFlag = modifyFlag;
	}
	public String getRequestId() {
		return requestId;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

}
