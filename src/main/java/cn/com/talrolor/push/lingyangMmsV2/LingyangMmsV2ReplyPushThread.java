/*
 * Pushes mobile-originated messages of one account to its reply URL, polling after a fixed pause.
 * run calls process, which fetches up to 40 pending rows and hands them to recv. recv maps each
 * row to a JSON body, posts it, and passes the reply to processResponse. processResponse marks the
 * stored record as pushed through toDB, or as failed through SmsReplyDAO directly. getSign builds
 * an MD5 digest in Base64 over sorted, URL-encoded parameters, and formartTime rewrites compact
 * timestamps.
 */
package cn.com.talrolor.push.lingyangMmsV2;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 瓴羊MmsV2 上行短信推送
 *
 */
public class LingyangMmsV2ReplyPushThread extends ReplyPushThread{
    private final Logger logger = LoggerFactory.getLogger( LingyangMmsV2ReplyPushThread.class);
    /**
     * Pause between polls in milliseconds, default 60000.
     */
    private final int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 60000);
    /**
     * Used by formartTime to turn 14-digit yyyyMMddHHmmss stamps into yyyy-MM-dd HH:mm:ss text;
     * both formats belong to this instance.
     */
    SimpleDateFormat inputFormat  = new SimpleDateFormat("yyyyMMddHHmmss");
    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Cap on rows fetched per poll, so one round makes at most 40 posts.
     */
    private static final int returnSize = 40;

    public LingyangMmsV2ReplyPushThread(SpInfo sp) {
        this.sp = sp;
    }
    
    @Override
    public void run() {
        while (!stop && isPushReply()) {
            try{
            	process();
            }catch(Exception e){
            	logger.error("spId:"+sp.getId()+",瓴羊MmsV2 reply process error:"+e.getMessage());
            }
            try {
                Thread.sleep(loop_reply_time);
            } catch (Exception e) {
            	logger.error(loop_reply_time + ",spId:"+sp.getId()+",瓴羊MmsV2 reply process error:"+e.getMessage());
            }
        }
    }
    
    public void process() {
        String spId = sp.getId();
        List<Map<String,String>> data =SmsReplyDAO.getLingyangReplysV2(spId, returnSize);
        logger.info("spId:"+sp.getId()+",瓴羊MmsV2 reply推送 待推送数据:"+data.size()+"条");
        if(data.size()>0){
            recv(data,"utf-8");
        }
    }


    /**
     * 上行短信推送
     * @param reports_data
     */
    public void recv(List<Map<String,String>> reports_data, String charset){
    	
    	if(reports_data!=null&&reports_data.size()>0){
    		
    		// Checked once per batch: with no reply URL the whole batch is left untouched and no
    		// record is marked.
    		String url = sp.getReplyUrl();
    		if(StringUtil.isNullOrEmpty(url)){
    			logger.error("spId:"+sp.getId()+",瓴羊MmsV2 reply推送 账号信息为空！");
    			return;
       		}
    		for(Map<String,String> map:reports_data){
   				JSONObject jsonObject=new JSONObject();
   				String phoneNumber=map.get("mobile");
   				String content=map.get("content");
   				String senderId = map.get("callmdn");
   				String templateId = map.get("templateId");
   				String signature =map.get("signature");
   				String ltid = templateId;
   				// Only the part before the first "#" is sent, so "T100#2" goes out as "T100"; a
   				// value without "#" goes out unchanged.
   				if(templateId!=null&&templateId.contains("#")) {
   					ltid = templateId.substring(0, templateId.indexOf("#"));
   				}
   				// Full-width brackets are removed wherever they occur, so "【Shop】" goes out as
   				// "Shop".
   				if(signature!=null) {
   					signature = signature.replace("【", "").replace("】", "");
   				}
   				jsonObject.put("mobile", phoneNumber);
   				jsonObject.put("content", content);
   				// The sender number from callmdn is sent under serviceCode.
   				jsonObject.put("serviceCode", senderId);
   				jsonObject.put("signature", signature);
   				jsonObject.put("templateId", ltid);
   				// Each row is posted on its own; a thrown post is logged and the loop moves on
   				// without calling processResponse, so that record is marked neither way.
   				try{
   					long begin = System.currentTimeMillis();
   					String resp = HttpClientUtil.post(url, jsonObject,charset);
   					processResponse(resp,map.get("id"));
   					long end = System.currentTimeMillis();
   					logger.info("瓴羊MmsV2 spId:"+sp.getId()+",replyUrl:"+url+",param:"+jsonObject+",resp:"+resp+",t:"+(end - begin) + "(ms)");
   				}catch (Exception e){
   					logger.error("spId:"+sp.getId()+",瓴羊MmsV2 上行推送 异常！"+e.getMessage(),e);
   				}
    		}
    	}
    }

    /**
     * A reply counts as success if it contains "SUCCESS" or "success", or its result field is "0".
     * Null, other replies and exceptions store "推送失败！" on the record.
     */
    public void processResponse(String res,String id){
    	try{
    		if(res!=null){
        		// JSON parsing is reached only when neither marker is found, so a plain-text reply
        		// holding "success" counts without being parsed, while other non-JSON text throws
        		// and is stored as failed by the catch.
        		if(res!=null&&(res.contains("SUCCESS")||res.contains("success")||"0".equals(JSONObject.parseObject(res).getString("result")))){
        			toDB(id,1);
        		}else{
        			SmsReplyDAO.updateReplyRecordById(id,"推送失败！");
        		}
        	}else{
        		SmsReplyDAO.updateReplyRecordById(id,"推送失败！");
        	}
    	}catch(Exception e){
    		SmsReplyDAO.updateReplyRecordById(id,"推送失败！");
    		logger.error("spId:"+sp.getId()+",瓴羊MmsV2 reply push error:" + e.getMessage(),e);
    	}
    }
    
    private String getSign(TreeMap<String,String> treeMap,String sendKey){
    	String result="";
    	try{
    		StringBuilder sb = new StringBuilder();
    		// Keys come in TreeMap's sorted order and empty keys are skipped; the digest is
    		// rebuilt after each pair, so the returned value covers all pairs, and an exception
    		// returns the last value built or the initial empty result.
    		for (Iterator<String> it = treeMap.keySet().iterator(); it.hasNext();){
    			String key=it.next();
    			if(!StringUtils.isEmpty(key)){
    				sb.append("&").append(specialUrlEncode(key)).append("=").append(specialUrlEncode(treeMap.get(key)));
    				// The joined pairs are URL-encoded again as a whole and prefixed with sendKey
    				// before MD5; for a=1 and b="x y" the joined text a=1&b=x+y becomes
    				// a%3D1%26b%3Dx%2By.
    				String body=sendKey+specialUrlEncode(sb.substring(1));		
    				byte[] md5=DigestUtils.md5(body);
    				result= Base64.getEncoder().encodeToString(md5);
    			}
    		}
    	}catch(Exception e){
    		logger.error("spId:"+sp.getId()+",瓴羊MmsV2 reply 生成签名异常！"+e.getMessage(),e);
    	}
    	return result;
    }
    private String specialUrlEncode(String value) throws UnsupportedEncodingException {
        // Form encoding: a space becomes "+", and "=", "&" and "+" become %3D, %26 and %2B.
        return URLEncoder.encode(value, "UTF-8"); 
    }
    private void toDB(String ids,int type){
    	if(StringUtil.isNullOrEmpty(ids)){
    		return;
    	}
    	// One trailing comma is dropped, so "12,13," is passed on as "12,13".
    	if(ids.endsWith(",")){
    		ids=ids.substring(0, ids.length()-1);
    	}

    	// Type 0 stores the failure text; any other type uses the one-argument update, which
    	// processResponse reaches with type 1.
    	if(type==0){//失败
    		SmsReplyDAO.updateReplyRecordById(ids,"推送失败！");
    	}else{
    		SmsReplyDAO.updateReplyRecordById(ids);
    	}
    }
    
    private String formartTime(String time){
    	Date date  = null;
		String formattedDate="";
		try {
			// On a parse failure the error is logged and an empty string is returned.
			date = inputFormat.parse(time);
			formattedDate = outputFormat.format(date);
			logger.info("time:"+time+",new:"+formattedDate);
		} catch (ParseException e) {
			logger.error("时间格式转换异常！"+e.getMessage(),e);
		}
    	return formattedDate;
    }
}
