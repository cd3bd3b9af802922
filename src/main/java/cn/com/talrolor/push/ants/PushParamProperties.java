/*
 * Immutable bundle of the endpoint, protocol and product instance id for one push environment; all
 * fields are final and set once in the constructor.
 */
package cn.com.talrolor.push.ants;

/**
 * Endpoint, protocol and product instance of one push environment.
 */
public class PushParamProperties {

	private final String endpoint;
	private final String protocol;
	private final String productInstanceId;

	/**
	 * Values are stored as given, nulls included; nothing is checked.
	 */
	public PushParamProperties(String endpoint, String protocol, String productInstanceId) {
		this.endpoint = endpoint;
		this.protocol = protocol;
		this.productInstanceId = productInstanceId;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getProductInstanceId() {
		return productInstanceId;
	}
}
