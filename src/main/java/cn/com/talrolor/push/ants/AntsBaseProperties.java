/*
 * Resolves, once when the class is initialised, the endpoint host, protocol and product instance
 * id for six target environments: prod, pre-production and test, each for two product groups. Each
 * value is read from SystemMessage under its own key, with a default passed alongside. The MMS
 * group is what the push threads wrap into PushParamProperties objects keyed "prod", "pre" and
 * "test". Because every field is static final, a changed setting is seen only when the class is
 * loaded again.
 */
package cn.com.talrolor.push.ants;

import cn.com.talrolor.push.util.SystemMessage;

public class AntsBaseProperties {

	/**
	 * 生产环境参数配置
	 */
	public final static String ENDPOINT = SystemMessage.getString("ants_endpoint", "openapi.antchain.antgroup.com");

	/**
	 * Protocol passed to the client Config together with the endpoint above.
	 */
	public final static String PROTOCOL = SystemMessage.getString("ants_protocol", "HTTPS");

	public final static String PRODUCT_INSTANCE_ID = SystemMessage.getString("ants_product_instance_id", "riskplus-umkt-prod");

	/**
	 * 预生产环境参数配置
	 */
	public final static String PRE_ENDPOINT = SystemMessage.getString("ants_pre_endpoint", "openapi-pre.antchain.antgroup.com");

	public final static String PRE_PROTOCOL = SystemMessage.getString("ants_pre_protocol", "HTTPS");

	public final static String PRE_PRODUCT_INSTANCE_ID = SystemMessage.getString("ants_pre_product_instance_id", "riskplus-umkt-pre");

	/**
	 * 测试环境参数配置
	 */
	public final static String TEST_ENDPOINT = SystemMessage.getString("ants_test_endpoint", "openapi-sit.antchain.dl.alipaydev.com");

	/**
	 * Unlike the prod and pre-production defaults, the test default protocol is HTTP rather than
	 * HTTPS.
	 */
	public final static String TEST_PROTOCOL = SystemMessage.getString("ants_test_protocol", "HTTP");

	public final static String TEST_PRODUCT_INSTANCE_ID = SystemMessage.getString("ants_test_product_instance_id", "riskplus-umkt-sit");

	/**
	 * MMS 生产环境参数配置
	 */
	public final static String MMS_PROD_ENDPOINT = SystemMessage.getString("mms_ants_endpoint", "openapi.antchain.antgroup.com");

	public final static String MMS_PROD_PROTOCOL = SystemMessage.getString("mms_ants_protocol", "HTTPS");

	/**
	 * Sent as productInstanceId on every MMS reply and report callback built for the prod
	 * environment.
	 */
	public final static String MMS_PRODUCT_INSTANCE_ID = SystemMessage.getString("mms_ants_product_instance_id", "unicontact-prod");

	/**
	 * MMS 预生产环境参数配置
	 */
	public final static String MMS_PRE_ENDPOINT = SystemMessage.getString("mms_ants_pre_endpoint", "openapi-pre.antchain.antgroup.com");

	public final static String MMS_PRE_PROTOCOL = SystemMessage.getString("mms_ants_pre_protocol", "HTTPS");

	public final static String MMS_PRE_PRODUCT_INSTANCE_ID = SystemMessage.getString("mms_ants_pre_product_instance_id", "unicontact-pre");

	/**
	 * MMS 测试环境参数配置
	 */
	public final static String MMS_TEST_ENDPOINT = SystemMessage.getString("mms_ants_test_endpoint", "openapi-sit.antchain.dl.alipaydev.com");

	public final static String MMS_TEST_PROTOCOL = SystemMessage.getString("mms_ants_test_protocol", "HTTP");

	public final static String MMS_TEST_PRODUCT_INSTANCE_ID = SystemMessage.getString("mms_ants_test_product_instance_id", "unicontact-sit");

}
