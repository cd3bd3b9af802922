package cn.com.talrolor.push.bo;

/**
 * A PingAn account, stored as JSON in the Redis list p_a_account.
 */
public class PingAnAccount {

	private String spId;
	private String clientId;
	private String clientSecret;

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
}
