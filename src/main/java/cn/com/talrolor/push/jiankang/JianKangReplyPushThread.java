/*
 * Polls stored SMS reply records for one SP account and pushes them as one signed JSON batch per
 * round over HTTP, then marks the records by the response. run repeats process and then sleeps,
 * and it keeps going after a failed round because both steps catch and log their own exceptions.
 * process fetches up to 40 rows and hands them to recv. recv encrypts each mobile with the SP
 * token, signs the report text, posts it and passes the comma-joined row ids to processResponse,
 * which records success through toDB or writes a failure message.
 */
package cn.com.talrolor.push.jiankang;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.MD5Util;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JianKangReplyPushThread extends ReplyPushThread{
	private final Logger logger = LoggerFactory.getLogger(JianKangReplyPushThread.class);
	
	/**
	 * Pause between rounds in milliseconds, read from config key loop_reply_time, 60000 by
	 * default.
	 */
	private final int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 60000);
	/**
	 * Upper bound on reply rows fetched and pushed per round.
	 */
	private static final int returnSize = 40;
	
	public JianKangReplyPushThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
       public void run() {
		// stop and isPushReply are inherited, so the loop ends when either flag changes, checked
		// once per round after the sleep.
		while (!stop && isPushReply()) {
			try {
				process();
			} catch (Exception e) {
				logger.error("健康 reply process error:"+e.getMessage());
			}
			try {
				Thread.sleep(loop_reply_time);
			} catch (Exception e) {
				logger.error(loop_reply_time + ",健康 reply process error:" + e.getMessage());
			}
		}
   }
	
	public void process() {
		String spId = sp.getId();
		List<Map<String, String>> data = SmsReplyDAO.getLingyangReplys(spId, returnSize);
		logger.info("健康 reply推送 待推送数据:"+data.size()+"条");
		if(data.size()>0){
			recv(data,"utf-8");
		}
	}
	
    public void recv(List<Map<String, String>> reports_data,String charset) {
    	// A null or empty batch returns before the URL is read, so nothing is posted and no record
    	// is updated.
    	if(reports_data==null||reports_data.size()<=0)return ;
		String url = sp.getReplyUrl();
		if(StringUtil.isNullOrEmpty(url)){
			logger.info("健康 reply推送 账号信息为空！");
			return;
		}
    	// Row ids are joined with commas, e.g. rows 5, 7 and 9 give "5,7,9", so one update call
    	// covers the whole batch.
    	StringBuffer ids = new StringBuffer();
    	String apiPwd = sp.getPwd();
    	String replyUrl = url;
    	String token = sp.getToken();
        try {
        	JSONArray array = new JSONArray();
        	int i=0;
        	for(Map<String,String> map : reports_data){
        		JSONObject jsonObject = new JSONObject();
        		String phoneNumber = map.get("mobile");
        		String sendTime = map.get("reply_time");
        		String content = map.get("content");
        		String senderId = map.get("callmdn");
        		// A missing or empty taskId becomes "0" so Long.valueOf below can parse it; a
        		// non-numeric taskId throws, and the catch at the end skips the whole batch
        		// without updating any record.
        		String taskId = map.get("taskId")==null?"0":map.get("taskId");
        		String id = map.get("id");
        		if(taskId == null || "".equals(taskId)){taskId="0";}
        		
        		// An encryption failure such as a token of the wrong length also aborts the whole
        		// batch through the outer catch.
        		jsonObject.put("mobile", encrypt(phoneNumber,token));
        		jsonObject.put("receiveTime", sendTime);
        		jsonObject.put("content", content);
        		jsonObject.put("destId", senderId);
        		jsonObject.put("sendId", Long.valueOf(taskId));
        		array.add(jsonObject);
        		if(i>0){
        			ids.append(",");
        		}
        		ids.append(id);
        		i++;
        	}
        	String report = array.toJSONString();
			// The signature is the lowercase MD5 of the password followed by the exact report
			// string, and that same string is sent, so the receiver can hash identical text.
			String sign = MD5Util.getMD5(apiPwd+ report).toLowerCase();
    		JSONObject param_json = new JSONObject();
    		param_json.put("sign", sign);
    		param_json.put("report", report);
        	long begin = System.currentTimeMillis();
            String resp = HttpClientUtil.post(replyUrl,param_json, charset);
            // The end time is taken after processResponse, so the logged duration includes the
            // database update.
            processResponse(resp,ids.toString());
            long end = System.currentTimeMillis();
            logger.info("健康 spId:"+sp.getId()+",replyUrl:"+replyUrl+",param:"+param_json+",resp:"+resp+(",t:"+(end-begin)+"(ms)"));
        } catch (Exception e) {
        	logger.error("健康 上行推送 异常！"+e.getMessage(),e);
        }
    }

    /**
     * Only a body of exactly "SUCCESS" or "success" counts as success; a null body, any other text
     * or an exception marks every id in the batch with the failure message.
     */
    public void processResponse(String res,String id){
    	try {
			if(res!=null){
				if("SUCCESS".equals(res) || "success".equals(res)){
					toDB(id,1);
				}else{
					SmsReplyDAO.updateReplyRecordById(id,"推送失败！");
				}
			}else{
				SmsReplyDAO.updateReplyRecordById(id,"推送失败！");
			}
		} catch (Exception e) {
			SmsReplyDAO.updateReplyRecordById(id,"推送失败！");
			logger.error("健康 reply push error:"+e.getMessage(),e);
		}
    }
    
    /**
     * A trailing comma is trimmed first; type 1 uses the one-argument success update and type 0
     * writes the failure text.
     */
    private void toDB(String ids,int type){
    	if(StringUtil.isNullOrEmpty(ids))return ;
    	if(ids.endsWith(",")){
    		ids = ids.substring(0,ids.length()-1);
    	}
    	if(type==0){
    		SmsReplyDAO.updateReplyRecordById(ids,"推送失败！");
    	}else{
    		SmsReplyDAO.updateReplyRecordById(ids);
    	}
    }
    
    
    /**
     * AES in ECB mode with PKCS5 padding under the key string's bytes, returned as Base64; ECB
     * uses no IV, so the same mobile and token always give the same ciphertext.
     */
    public static String encrypt(String data, String key) throws Exception {
    	// 验证密钥长度
    	if (key.length() != 16 && key.length() != 24 && key.length() != 32) {
    		throw new IllegalArgumentException("AES 密钥长度必须是 16、24 或 32 字节！");
    	}
    	// 创建 Cipher 实例
    	Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    	// 生成密钥规范
    	SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
    	// 初始化加密模式
    	cipher.init(Cipher.ENCRYPT_MODE, keySpec);
    	// 加密数据
    	byte[] encrypted = cipher.doFinal(data.getBytes());
    	// 返回 Base64 编码后的加密数据
    	return Base64.getEncoder().encodeToString(encrypted);
    }
    }
