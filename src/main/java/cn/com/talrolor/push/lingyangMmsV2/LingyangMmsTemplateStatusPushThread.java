/*
 * Polls MMS template status rows for one account and posts each row as JSON to the account's reply
 * URL. A Redis key per submit sequence number holds a row back after it has been pushed. run calls
 * process after each pause, and process calls recv for every row whose flag is not "1". recv sets
 * that flag in every outcome, and the flag's lifetime decides when the row may be posted again.
 * The loop ends once stop is set or the reply URL becomes empty.
 */
package cn.com.talrolor.push.lingyangMmsV2;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LingyangMmsTemplateStatusPushThread extends ReplyPushThread {
	private static Logger logger = LoggerFactory.getLogger(LingyangMmsTemplateStatusPushThread.class);
	/**
	 * Pause between polls in milliseconds, default 60000; it is read once when the class loads, so
	 * all instances share it.
	 */
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 60000);
	public LingyangMmsTemplateStatusPushThread(SpInfo sp) {
        this.sp = sp;
	}
	 @Override
	 public void run() {
		 // process runs before the first pause, so a new thread pushes at once; recv can sleep up
		 // to 185 s while retrying, so one round can last far longer than the pause.
		 while(!stop && isPushReply()){
			 try{
				 // Any exception from the DAO, Redis or a post is logged below and the loop goes
				 // on to the next pause.
				 process();
			 }catch(Exception e){
				 logger.error("spId:"+sp.getId() + ",羚羊mmsv2 模板推送 process error:" + e.getMessage());
			 }
			 
			 try {
				 Thread.sleep(loop_reply_time);
			 } catch (Exception e) {
				 logger.error(loop_reply_time + ",process error:" + e.getMessage());
			 }
		}
	 }
    
    public void process(){
        String spId = sp.getId();
        logger.info("findTemplate Status sp:"+spId);            
        // Each row is a string map: submitSequenceNumber keys the Redis flag, and the whole map
        // becomes the posted body.
        List<Map<String,String>> list = SmsReplyDAO.getLingyangMmsV2TemplateLocalStatus(spId);
        if(list != null && list.size() > 0){
            logger.info("findTemplate sp:"+spId+ ",size:"+list.size());
            for(int i=0;i<list.size();i++){
            	Map<String,String> json=list.get(i);
                String mms_id = json.get("submitSequenceNumber");
                String flag = JedisUtil.get("mms_notify_flag_"+mms_id);
                // A row is skipped while its flag is "1", that is until the TTL set by recv runs
                // out; a row answered with result "0" is not posted again for 7 days even if it is
                // still returned here.
                if(!"1".equals(flag)) {
                	recv(json,"utf-8");
                }
            }
        }
    }
    
    /**
     * Every outcome sets the flag, and only its lifetime differs: result "0" keeps it 604800 s (7
     * days), any other, empty or non-JSON reply 900 s (15 min), three thrown posts 3600 s (1 hour). Always
     * returns "1".
     */
    public String recv(Map<String,String> map, String charset){
    	String result = "1";
        long begin = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        // The posted body holds every entry of the row under its own key, so the receiver sees the
        // row's column names.
        json.putAll(map);
        // An empty row is not posted and gets no flag, so it is offered again on every poll.
        if (json != null && json.size()>0) {
            String mms_id = json.getString("submitSequenceNumber");
            String url = sp.getReplyUrl();
        	try {
        		 String resp = HttpClientUtil.post(url, json,charset);
        		 // On this first try, only a reply that parses as JSON is read for its result
        		 // field.
        		 if (StringUtil.isValidJson(resp)) {
            		 JSONObject jsonObject = JSONObject.parseObject(resp);
            		 String code = jsonObject.getString("result");
            		 if("0".equals(code)){
            			JedisUtil.set("mms_notify_flag_"+mms_id, "1");
            			JedisUtil.expire("mms_notify_flag_"+mms_id, 604800);
            		}else{
            			JedisUtil.set("mms_notify_flag_"+mms_id, "1");
            			JedisUtil.expire("mms_notify_flag_"+mms_id, 900);
            		}
            	}else {
            		JedisUtil.set("mms_notify_flag_"+mms_id, "1");
        			JedisUtil.expire("mms_notify_flag_"+mms_id, 900);
            	}
            	long duration = System.currentTimeMillis()-begin;
            	logger.info(sp+"json:"+json+"url:"+url+",resp:"+resp+" ("+duration+"ms)");
			} catch (Exception e) {
				// A thrown first post leads to a second try after 5 s, and a thrown second try
				// leads to a third after 180 s.
				try {
	                Thread.sleep(5000);
				 } catch (Exception ex) {
	                 logger.error("180,process error:" + e.getMessage());
				 }
				
				try {
					String resp = HttpClientUtil.post(url, json,charset);
					// On the retries a reply only has to be non-empty before it is parsed; if
					// parsing throws on the second try, control passes to the third try as if the
					// post had failed.
					if (resp != null && !"".equals(resp)) {
	            		 JSONObject jsonObject = JSONObject.parseObject(resp);
	            		 String code = jsonObject.getString("result");
	            		 if("0".equals(code)){
	            			JedisUtil.set("mms_notify_flag_"+mms_id, "1");
	            			JedisUtil.expire("mms_notify_flag_"+mms_id, 604800);
	            		}else{
	            			JedisUtil.set("mms_notify_flag_"+mms_id, "1");
	            			JedisUtil.expire("mms_notify_flag_"+mms_id, 900);
	            		}
	            	}else {
	            		JedisUtil.set("mms_notify_flag_"+mms_id, "1");
	        			JedisUtil.expire("mms_notify_flag_"+mms_id, 900);
	            	}
	            	long duration = System.currentTimeMillis()-begin;
	            	logger.info(sp+":第二次推送，对方系统异常延迟15分钟，"+"json:"+json+"url:"+url+",resp:"+resp+" ("+duration+"ms)");
				} catch (Exception e1) {
					 try {
		                Thread.sleep(180000);
					 } catch (Exception ex) {
		                 logger.error("180,process error:" + e.getMessage());
					 }
					 
			         try {
			              String resp = HttpClientUtil.post(url, json,charset);
			              // If parsing this reply throws, the catch below sets the 1 hour flag
			              // just as it does for a failed post.
			              if (resp != null && !"".equals(resp)) {
			            		 JSONObject jsonObject = JSONObject.parseObject(resp);
			            		 String code = jsonObject.getString("result");
			            		 if("0".equals(code)){
			            			JedisUtil.set("mms_notify_flag_"+mms_id, "1");
			            			JedisUtil.expire("mms_notify_flag_"+mms_id, 604800);
			            		}else{
			            			JedisUtil.set("mms_notify_flag_"+mms_id, "1");
			            			JedisUtil.expire("mms_notify_flag_"+mms_id, 900);
			            		}
			              }else {
			            		JedisUtil.set("mms_notify_flag_"+mms_id, "1");
			        			JedisUtil.expire("mms_notify_flag_"+mms_id, 900);
			              }
			              long duration = System.currentTimeMillis()-begin;
		            	  logger.info(sp+":第三次推送，对方系统异常延迟15分钟，"+"json:"+json+"url:"+url+",resp:"+resp+" ("+duration+"ms)");
			         }catch (Exception ea) {
			        	 JedisUtil.set("mms_notify_flag_"+mms_id, "1");
			        	 JedisUtil.expire("mms_notify_flag_"+mms_id, 3600);
			        	 logger.error(sp+",第三次推送失败，延迟1小时" + "json:"+json+"url:"+url+"error:"+e.getMessage(),ea);
			         }
				}
				// This error is logged after any failed first post, whatever the retries did, and
				// its duration includes the sleeps.
				long duration = System.currentTimeMillis()-begin;
				logger.error(sp+":json:" + json +"url:" + url +",resp:" + e.getMessage() + " ("+duration+"ms)",e);
			}
        }
        return result;	
    }
    
	@Override
	public boolean isPushReply() {
		 // run checks this before every round, so clearing the reply URL stops the thread after
		 // its current pause.
		 return sp.getReplyUrl() !=null && !"".equals(sp.getReplyUrl());
	}
}
