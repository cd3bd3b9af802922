package cn.com.talrolor.push.lujintongreply;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.reply.SmsReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.Sign;
import cn.hutool.crypto.asymmetric.SignAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 陆金通上行推送 (code 13). The replies' JSON array is AES-encrypted (Base64) under the channel's
 * AES key and posted as the body; the channel number and the SHA256withRSA signature of that body
 * under the request RSA private key go in the Config headers. The answer is read as
 * SmsReplyPushThread reads it. Keys come from the settings, with Config's values as defaults.
 */
public class LuJinTongSmsReplyPushThread extends ReplyPushThread {

	private static Logger logger = LoggerFactory.getLogger(LuJinTongSmsReplyPushThread.class);

	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);

	private static final String channelNo = SystemMessage.getString("lujintong_channel_no", Config.CHANNEL_NO);

	private static final String aesKey = SystemMessage.getString("lujintong_aes_key", Config.AES_SECRET_KEY_BASE64);

	private static final String requestPrivateKey = SystemMessage.getString("lujintong_request_private_key", Config.REQUEST_RSA_PRIVATE_KEY_BASE64);

	private int returnSize = 400;

	public LuJinTongSmsReplyPushThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		while (!stop && isPushReply()) {
			try {
				process();
			} catch (Exception e) {
				logger.error("spId:" + sp.getId() + ",陆金通上行推送异常:" + e.getMessage(), e);
			}
			try {
				Thread.sleep(loop_reply_time);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void process() throws Exception {
		Map<String, String> map = SmsReplyDAO.getReplysToJson(sp.getId(), returnSize);
		if (map == null || map.get("size") == null || Integer.parseInt(map.get("size")) == 0) {
			return;
		}
		String body = SecureUtil.aes(Base64.decode(aesKey)).encryptBase64(map.get("replys"), StandardCharsets.UTF_8);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(Config.X_LJT_ACN_CHANNEL_NO, channelNo);
		headers.put(Config.X_LJT_ACN_SIGN, Base64.encode(new Sign(SignAlgorithm.SHA256withRSA, requestPrivateKey, null)
				.sign(body.getBytes(StandardCharsets.UTF_8))));
		String resp = HttpClientUtil.post(sp.getReplyUrl(), body, headers, "utf-8");
		logger.info("spId:" + sp.getId() + ",url:" + sp.getReplyUrl() + ",ids:" + map.get("ids") + ",resp:" + resp);
		new SmsReplyPushThread(sp).processResponse(resp, map.get("ids"));
	}
}
