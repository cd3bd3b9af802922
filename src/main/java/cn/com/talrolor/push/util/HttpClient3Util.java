/*
 * Posts a JSON object as an application/json body through one shared commons-httpclient 3 client
 * with a multithreaded connection manager, and returns the response body decoded in the given
 * charset.
 */
package cn.com.talrolor.push.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * JSON posts on commons-httpclient 3, one shared client.
 */
public class HttpClient3Util {

	/**
	 * getInstance returns this object, though post is static and needs no instance.
	 */
	private static final HttpClient3Util instance = new HttpClient3Util();

	private static final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

	public static HttpClient3Util getInstance() {
		return instance;
	}

	public static String post(String url, JSONObject json, String charset) throws IOException {
		PostMethod post = new PostMethod(url);
		try {
			// charset sets both the body encoding and the charset in the content type.
			post.setRequestEntity(new StringRequestEntity(json.toJSONString(), "application/json", charset));
			client.executeMethod(post);
			// The status code is not checked, so an error response comes back as the result text.
			return new String(post.getResponseBody(), charset);
		} finally {
			// Runs in finally so the connection goes back to the manager even when sending or
			// reading throws.
			post.releaseConnection();
		}
	}
}
