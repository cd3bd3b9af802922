/*
 * Every post overload ends in execute, which sends one HttpPost through a shared pooled client and
 * returns the response body decoded in the given charset. Map overloads send URL-encoded form
 * fields, string and JSON overloads send an application/json body, and headers default to none.
 * Status codes are not inspected, so error responses return as ordinary text; transport failures
 * throw IOException, except in post2, which returns null.
 */
package cn.com.talrolor.push.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP posts on Apache HttpClient 4. A map of strings goes as form fields, a string or a JSON
 * object as a JSON body. Each returns the response body.
 */
public class HttpClientUtil {

	private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

	/**
	 * Milliseconds, read once at class load and used for both the connect and the socket timeout;
	 * defaults to 30000.
	 */
	private static final int timeout = SystemMessage.getInteger("http_timeout", 30000);

	/**
	 * At most 200 pooled connections in all and 50 to one route; further requests wait for a free
	 * connection, and no limit on that wait is set here.
	 */
	private static final CloseableHttpClient client = HttpClients.custom().setMaxConnTotal(200).setMaxConnPerRoute(50)
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build())
			.build();

	public static String post(String url, Map<String, String> params) throws IOException {
		// Form post in utf-8 with no extra headers.
		return post(url, params, "utf-8");
	}

	public static String post(String url, Map<String, String> params, String charset) throws IOException {
		// A new empty header map, so execute sets no headers.
		return post(url, params, new HashMap<String, String>(), charset);
	}

	public static String post(String url, Map<String, String> params, Map<String, String> headers, String charset)
			throws IOException {
		// Fields follow the map's iteration order, so a HashMap gives no fixed field order.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		// charset encodes the form fields and, in execute, also decodes the answer.
		return execute(url, new UrlEncodedFormEntity(pairs, charset), headers, charset);
	}

	public static String post(String url, JSONObject json, String charset) throws IOException {
		// Serialized with fastjson's toJSONString, then sent like any other JSON string.
		return post(url, json.toJSONString(), charset);
	}

	public static String post(String url, String body, String charset) throws IOException {
		return post(url, body, new HashMap<String, String>(), charset);
	}

	public static String post(String url, String body, Map<String, String> headers, String charset) throws IOException {
		// The body is sent as given; nothing checks that it is JSON.
		return execute(url, new StringEntity(body, ContentType.create("application/json", charset)), headers, charset);
	}

	public static String postJson(String url, String body, String charset) throws IOException {
		// Same as post with a string body.
		return post(url, body, charset);
	}

	/**
	 * Form post that answers null instead of throwing when the request fails.
	 */
	public static String post2(String url, Map<String, String> params, String charset) {
		try {
			return post(url, params, charset);
		} catch (Exception e) {
			// Any exception, from a timeout to a bad charset name, is logged with the URL and
			// turned into null.
			logger.error("post2 url:" + url + "," + e.getMessage(), e);
			return null;
		}
	}

	private static String execute(String url, HttpEntity entity, Map<String, String> headers, String charset)
			throws IOException {
		HttpPost post = new HttpPost(url);
		// Headers are set before the entity; setHeader replaces an earlier header of the same name
		// within the map.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			post.setHeader(header.getKey(), header.getValue());
		}
		post.setEntity(entity);
		try (CloseableHttpResponse response = client.execute(post)) {
			// try-with-resources closes the response and frees its pooled connection; a response
			// without an entity gives an empty string, not null.
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), charset);
		}
	}
}
