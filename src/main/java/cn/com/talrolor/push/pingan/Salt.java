/*
 * Serializable holder that pairs an spId with a salt id, a salt key and an expireMiles value, each
 * reached through a plain getter and setter, with no checks or logic of its own.
 */
package cn.com.talrolor.push.pingan;

import java.io.Serializable;

public class Salt implements Serializable {

	private static final long serialVersionUID = 1L;

	private String spId;
	private String saltId;
	private String saltKey;
	private Long expireMiles;

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getSaltId() {
		return saltId;
	}

	public void setSaltId(String saltId) {
		this.saltId = saltId;
	}

	public String getSaltKey() {
		return saltKey;
	}

	public void setSaltKey(String saltKey) {
		this.saltKey = saltKey;
	}

	public Long getExpireMiles() {
		return expireMiles;
	}

	public void setExpireMiles(Long expireMiles) {
		this.expireMiles = expireMiles;
	}

}
