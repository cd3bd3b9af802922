/*
 * Holds one channel record as plain string fields, from account and gateway type to signature,
 * areas, type and a modify flag and date, plus a per-request id. It is Serializable, so it can be
 * passed or stored in serialized form, and every field starts as null.
 */
package cn.com.talrolor.push.bo;

import java.io.Serializable;

public class PingAnChannelPool  implements Serializable {
    private String spId;
    //本次平台内部请求唯一标识
    private String requestId;
    private String account;
    private String gateType;
    private String realSPNumber;
    private String signName;
    private String spLoadArea;
    private String spUsableArea;
    /**
     * modifyDate is kept as text, and no parsing or format check happens here, so whatever form
     * the source gives is stored as it comes.
     */
    private String modifyDate;
    private String spType;
    /**
     * spType and modifyFlag are likewise free strings, and this class enforces no set of allowed
     * values for them.
     */
    private String modifyFlag;

    public String getAccount() {
        return account;
    }

    /**
     * Setters return void, so unlike JingDongYunReplyBO these records cannot be built by chaining
     * calls.
     */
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

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }
}
