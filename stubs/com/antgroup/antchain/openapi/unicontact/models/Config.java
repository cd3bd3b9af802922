// Stand-in for the Ant unicontact SDK, which no registry here serves: the members the push threads call.
package com.antgroup.antchain.openapi.unicontact.models;

public class Config {

	private String accessKeyId;
	private String accessKeySecret;
	private String endpoint;
	private String protocol;

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public Config setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
		return this;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public Config setAccessKeySecret(String accessKeySecret) {
		this.accessKeySecret = accessKeySecret;
		return this;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public Config setEndpoint(String endpoint) {
		this.endpoint = endpoint;
		return this;
	}

	public String getProtocol() {
		return protocol;
	}

	public Config setProtocol(String protocol) {
		this.protocol = protocol;
		return this;
	}
}
