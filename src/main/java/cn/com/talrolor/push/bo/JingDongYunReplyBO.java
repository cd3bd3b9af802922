/*
 * Carries one SMS reply as four string fields (sub id, phone, content and receive time), with no
 * parsing or checks on any of them.
 */
package cn.com.talrolor.push.bo;

public class JingDongYunReplyBO {
    private String subId;

    private String phone;

    private String content;

    private String receiveTime;

    public String getSubId() {
        return subId;
    }

    /**
     * Each setter returns this, so a reply can be built in one chained expression, unlike the void
     * setters in the other value classes.
     */
    public JingDongYunReplyBO setSubId(String subId) {
        this.subId = subId;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public JingDongYunReplyBO setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getContent() {
        return content;
    }

    public JingDongYunReplyBO setContent(String content) {
        this.content = content;
        return this;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public JingDongYunReplyBO setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
        return this;
    }

    @Override
    public String toString() {
        // A null field prints as the text null inside the quotes.
        return "JingDongYunReplyBO{" +
                "subId='" + subId + '\'' +
                ", phone='" + phone + '\'' +
                ", content='" + content + '\'' +
                ", receiveTime='" + receiveTime + '\'' +
                '}';
    }
}
