/*
 * Sends signed JSON POST requests for an sp, using account credentials stored in Redis. post
 * fetches the account with getAccountBySpId. It then adds a random nonce, the client id, a
 * millisecond timestamp and a SHA-256 hex signature over those values and the secret. Finally it
 * hands the body to HttpClientUtil and returns the raw reply. main sends one sample request by
 * hand.
 */
package cn.com.talrolor.push.pingan;

import cn.com.talrolor.push.bo.PingAnAccount;
import cn.com.talrolor.push.context.PingAnContext;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinganRequestHttpUtils {
	private static Logger logger = LoggerFactory.getLogger(PinganRequestHttpUtils.class);
	public static String pingan_spId_clientId_key_prefix = "pingan_spId_clientId_";
	public static String pingan_spId_clientSecret_key_prefix = "pingan_spId_clientSecret_";

	/**
	 * The nonce is drawn from 100 to 999999 and the timestamp changes with each call, so the sign
	 * differs per request. An account must exist for spId, since its secret is read without a null
	 * check.
	 */
	public static  String post(String spId, String url,String params,String charset) throws Exception{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json;charset=utf-8");
		headers.put("Accept", "application/json");
		String nonce = ThreadLocalRandom.current().nextInt(100, 1000000) + "";
		headers.put("nonce",nonce);
		//通过spId查询平安账号
		PingAnAccount pingAnAccount = getAccountBySpId(spId);
		String clientSecret = pingAnAccount.getClientSecret();
		String clientId = pingAnAccount.getClientId();
		headers.put("clientId",clientId);
		//获取当前时间
		String timestamp = System.currentTimeMillis() + "";
		//对 clientId+clientSecret+timestamp+nonce 做 SHA256 摘要作为签名
		String sign = DigestUtils.sha256Hex(clientId+clientSecret+timestamp+nonce);
		headers.put("sign",sign);
		headers.put("timestamp",timestamp);
		String resp = HttpClientUtil.post(url, params, headers, charset);
		logger.info("平安推送请求：url:" + url + "\r\n,headers:" + JSON.toJSONString(headers) +
				"\r\n,params:" + params + "\r\n,resp:" + resp);
		return resp;
	}


	/**
	 * Reads the whole account list on each call and indexes it by spId. When two entries share an
	 * spId the later one wins. Returns null, with an error logged, when none matches.
	 */
	public static PingAnAccount getAccountBySpId(String spId) {
		List<PingAnAccount> pingAnAccounts = JedisUtil.lRange(PingAnContext.PING_AN_ACCOUNT, 0L, -1L, PingAnAccount.class);
		Map<String, PingAnAccount> result = pingAnAccounts.stream().collect(Collectors.toMap(PingAnAccount::getSpId, Function.identity(), (key1, key2) -> key2));
		PingAnAccount account = result.get(spId);
		if(account == null){
			logger.error(spId + "企业id对应的平安账号不存在");
		}
		return account;
	}

	/**
	 * Sends a fixed sample body to the pingan_try_url setting as sp 1001 and prints the reply to
	 * standard error.
	 */
	public static  void main(String[] args)   throws Exception{
		Map<String, String> params = new HashMap<>();
		params.put("saltId","123");
		params.put("requestId","123321");
		params.put("extendedCode","extendedCode123");
		String smsList = "/bYuDu6+ZJTaJkKpBbcOWfK8Cc3n6S9f5aUVhcni9HjvQ9VbnyT/hPFVIA1PvkW+MLLQxfVidTVnHSCz0Kze/zahlXDe8pgKyvEv7NDkJie55TMKEDtcUPau2vX/QuPNcnF/bUb6uBO1KpSwf9ahaicnE0RPBi/uEUopMTSpJqBZlpw2mJW3kn3YiqWiGPFmmHQ++rvtWI5swexUQst8xR00JantO3RuTUZe2HyW7l41FAy9WaXsjQdpl3nCTufa4yv/1ccYdXiH/xBI6FhB5A==";
		params.put("smsList",smsList);

		String post = post("1001", SystemMessage.getString("pingan_try_url"), JSON.toJSONString(params), "utf-8");
		System.err.println(post);
	}

}
