/*
 * Carries one joined sign_local/sign_remote row from the query to the push: the local id for
 * paging and marking, plus the remote sign id, status and reason that form the JSON body.
 */
package cn.com.talrolor.push.mmsSign;

public class MmsSignReportPushMessage {

    /**
     * sign_local表id
     */
    private String localId;

    /**
     * spId
     */
    private String spId;

    /**
     * 远程签名id
     */
    private String signId;

    /**
     * 签名状态,2为已通过
     */
    private Integer state;

    /**
     * 审核理由
     */
    private String reason;

    /**
     * Kept as a string, but Long.parseLong parses it as the next page's lower bound, and it is
     * bound as a string in the is_push update.
     */
    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public String getSignId() {
        return signId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Leaves out localId, so exception logs that print the message do not show which sign_local
     * row failed.
     */
    @Override
    public String toString() {
        return "MmsSignReportPushMessage{" +
                "spId='" + spId + '\'' +
                ", signId='" + signId + '\'' +
                ", state=" + state +
                ", reason='" + reason + '\'' +
                '}';
    }
}
