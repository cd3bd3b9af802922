/*
 * Holds the settings of one account: where to push status reports and replies, credentials for the
 * push target and the platform, interface options, a token and a worker thread count.
 * BuYunSmsReplyPushThread reads id to fetch replies and replyUrl as both the post target and the
 * switch for its loop. It also sends push_receiver and push_pswd as request fields. The fixed
 * serialVersionUID of 1 keeps serialized copies readable as long as the fields keep compatible
 * types.
 */
package cn.com.talrolor.push.bo;

import java.io.Serializable;

public class SpInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * id is the account key, which BuYunSmsReplyPushThread passes to SmsReplyDAO to select that
	 * account's replies.
	 */
	private String id; // 账号
	private String reportUrl; // 推送状态报告URL
	/**
	 * replyUrl both turns reply pushing on and names the post target. A null or empty value makes
	 * isPushReply false in BuYunSmsReplyPushThread, so its loop never starts, or ends at its next
	 * check.
	 */
	private String replyUrl; // 推送上行URL
	private String pushLimit;//推送限制
	/**
	 * threadSize defaults to 1, so an account with no explicit setting gets a single worker. No
	 * lower bound is enforced, so 0 or a negative value is stored as given.
	 */
	private int threadSize = 1;

	private String pushType;//推送类型
	private String push_buyun;//卜云使用
	/**
	 * push_receiver and push_pswd are sent as the receiver and pswd form fields of each reply
	 * post.
	 */
	private String push_receiver;
	private String push_pswd;
	private String batchApiSms;//批量短信接口
	private String fixedLength;//定长接口
	private String ztSms;//短信接口
	/**
	 * isOpenTransfer is an int flag that stays 0 when never set.
	 */
	private int isOpenTransfer;
	private String pwd;//账号密码，提交到平台验证
	private String username;
	private String channel_callmdn;//指定通道访问号码
	private String yuexinPushUrl; 
	private String mms_reply_url;
	private String token;
	//彩信状态报告推送接口
	private String mmsSignReportPushUrl;

	public String getMmsSignReportPushUrl() {
		return mmsSignReportPushUrl;
	}

	public void setMmsSignReportPushUrl(String mmsSignReportPushUrl) {
		this.mmsSignReportPushUrl = mmsSignReportPushUrl;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getChannel_callmdn() {
		return channel_callmdn;
	}

	public void setChannel_callmdn(String channel_callmdn) {
		this.channel_callmdn = channel_callmdn;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public String getReplyUrl() {
		return replyUrl;
	}

	public void setReplyUrl(String replyUrl) {
		this.replyUrl = replyUrl;
	}

	public int getThreadSize() {
		return threadSize;
	}

	public void setThreadSize(int threadSize) {
		this.threadSize = threadSize;
	}

	public String getPushType() {
		return pushType;
	}

	public void setPushType(String pushType) {
		this.pushType = pushType;
	}

	public String getPush_buyun() {
		return push_buyun;
	}

	public void setPush_buyun(String push_buyun) {
		this.push_buyun = push_buyun;
	}

	public String getPush_receiver() {
		return push_receiver;
	}

	public void setPush_receiver(String push_receiver) {
		this.push_receiver = push_receiver;
	}

	public String getPush_pswd() {
		return push_pswd;
	}

	public void setPush_pswd(String push_pswd) {
		this.push_pswd = push_pswd;
	}

	public String getBatchApiSms() {
		return batchApiSms;
	}

	public void setBatchApiSms(String batchApiSms) {
		this.batchApiSms = batchApiSms;
	}

	public String getFixedLength() {
		return fixedLength;
	}

	public void setFixedLength(String fixedLength) {
		this.fixedLength = fixedLength;
	}

	public String getZtSms() {
		return ztSms;
	}

	public void setZtSms(String ztSms) {
		this.ztSms = ztSms;
	}

	public int getIsOpenTransfer() {
		return isOpenTransfer;
	}

	public void setIsOpenTransfer(int isOpenTransfer) {
		this.isOpenTransfer = isOpenTransfer;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPushLimit() {
		return pushLimit;
	}

	public void setPushLimit(String pushLimit) {
		this.pushLimit = pushLimit;
	}

	public String getMms_reply_url() {
		return mms_reply_url;
	}

	public void setMms_reply_url(String mms_reply_url) {
		this.mms_reply_url = mms_reply_url;
	}
	
	@Override
	public String toString() {
		// Builds a one-line text of the account settings, with string fields quoted and the two
		// int fields unquoted.
		return "SpInfo{" +
				"id='" + id + '\'' +
				", reportUrl='" + reportUrl + '\'' +
				", replyUrl='" + replyUrl + '\'' +
				", pushLimit='" + pushLimit + '\'' +
				", threadSize=" + threadSize +
				", pushType='" + pushType + '\'' +
				", push_buyun='" + push_buyun + '\'' +
				", push_receiver='" + push_receiver + '\'' +
				", push_pswd='" + push_pswd + '\'' +
				", batchApiSms='" + batchApiSms + '\'' +
				", fixedLength='" + fixedLength + '\'' +
				", ztSms='" + ztSms + '\'' +
				", isOpenTransfer=" + isOpenTransfer +
				", pwd='" + pwd + '\'' +
				", username='" + username + '\'' +
				", channel_callmdn='" + channel_callmdn + '\'' +
				", yuexinPushUrl='" + yuexinPushUrl + '\'' +
				", mms_reply_url='" + mms_reply_url + '\'' +
				", token='" + token + '\'' +
				'}';
	}

	public void setYuexinPushUrl(String yuexinPushUrl) {
		this.yuexinPushUrl = yuexinPushUrl;
	}

	public String getYuexinPushUrl() {
		return yuexinPushUrl;
	}
}
