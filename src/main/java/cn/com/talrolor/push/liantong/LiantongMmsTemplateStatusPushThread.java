/*
 * Pushes local template status records for one SP to the SP's reply URL, and uses Redis keys
 * "mms_notify_flag_"+mmsId to hold back repeats. process fetches the records and skips any whose
 * flag is "1". recv posts the record as JSON in up to three attempts, then sets the flag with a
 * lifetime chosen by the outcome, so a record is pushed again only after its flag expires. run
 * repeats this every loop_reply_time ms, with a default of 60000, while isPushReply sees a
 * non-empty reply URL.
 */
package cn.com.talrolor.push.liantong;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.JedisUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 联通模板上报
 * @ClassName: LiantongMmsTemplateStatusPushThread  
 *
 */
public class LiantongMmsTemplateStatusPushThread  extends ReplyPushThread{
	private static Logger logger = LoggerFactory.getLogger(LiantongMmsTemplateStatusPushThread.class);
	private  static int loop_reply_time=SystemMessage.getInteger("loop_reply_time",60000);
	
	public LiantongMmsTemplateStatusPushThread(SpInfo sp) {
		super();
		this.sp = sp;
	}

	public void run() {
		while (!stop && isPushReply()) {
			try {
				process();
			} catch (Exception e) {
				logger.error("spId:"+sp.getId()+",联通模板推送 process error:"+e.getMessage());
			}
			try {
				Thread.sleep(loop_reply_time);
			} catch (Exception e) {
				logger.error(loop_reply_time +",process error:"+e.getMessage());
			}
		}
	}
	
	public void process(){
		String spId = sp.getId();
		logger.info("findTemplate Status sp:"+spId);
		List<Map<String, String>> list = SmsReplyDAO.getLiantongTemplateLocalStatus(spId);
		if(list!=null&&list.size()>0){
			logger.info(spId+",findTemplate sp:"+spId+",size:"+list.size());
			for(int i=0;i<list.size();i++){
				Map<String, String> json = list.get(i);
				String mms_id=json.get("mmsId");
				String flag = JedisUtil.get("mms_notify_flag_"+mms_id);
				logger.info(spId+",topic:mms_notify_flag_"+mms_id+",data:"+flag);
				// Only the value "1" suppresses the push. A missing key or any other value sends
				// the record now.
				if(!"1".equals(flag)){
					this.recv(json, "utf-8");
				}
			}
			
		}
		
	}
	
	
	public String recv(Map<String, String> map,String charset){
		String result="1";
	    long begin = System.currentTimeMillis();
	    JSONObject json = new JSONObject();
	    // Every entry of the record map is copied into the body, so the request carries whatever
	    // columns the DAO returned, including mmsId.
	    json.putAll(map);
		if(json!=null&&json.size()>0){
			String mms_id=json.getString("mmsId");
			String url=sp.getReplyUrl();
			
			try{
				long begin1 = System.currentTimeMillis();
				String resp=HttpClientUtil.post(url, json,charset);
				long end = System.currentTimeMillis();
				logger.info("url:"+url+",param:"+json+",resp:"+resp+",t:"+(end-begin1)+"ms");
				// The flag's lifetime depends on the answer. It is 7 days (604800 s) on "0000",
				// and 15 minutes (900 s) on an empty body or any other code, so rejected records
				// are retried after 15 minutes.
				if(resp==null||"".equals(resp)){
					JedisUtil.set("mms_notify_flag_"+mms_id, "1");
					JedisUtil.expire("mms_notify_flag_"+mms_id, 60*15);
				}else{
					JSONObject jsonObject = JSONObject.parseObject(resp);
					String code = jsonObject.getString("code");
					if("0000".equals(code)){
						JedisUtil.set("mms_notify_flag_"+mms_id, "1");
						JedisUtil.expire("mms_notify_flag_"+mms_id, 60*60*24*7);
					}else{
						JedisUtil.set("mms_notify_flag_"+mms_id, "1");
						JedisUtil.expire("mms_notify_flag_"+mms_id, 60*15);
					}
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info(sp+"json:"+json+"url:"+url+",resp:"+resp+" ("+(duration)+"ms)");
			}catch(Exception e){
				logger.error("LiantongMmsTemplateStatusPushThread recv error!"+e.getMessage(), e);
				try{
					Thread.sleep(5000);
				}catch (Exception e1) {
					logger.error("180,process error:"+e.getMessage());
				}
				try{
					String resp=HttpClientUtil.post(url, json,charset);
					if(resp==null||"".equals(resp)){
						JedisUtil.set("mms_notify_flag_"+mms_id, "1");
						JedisUtil.expire("mms_notify_flag_"+mms_id, 60*15);
					}else{
						JSONObject jsonObject = JSONObject.parseObject(resp);
						String code = jsonObject.getString("code");
						if("0000".equals(code)){
							JedisUtil.set("mms_notify_flag_"+mms_id, "1");
							JedisUtil.expire("mms_notify_flag_"+mms_id, 60*60*24*7);
						}else{
							JedisUtil.set("mms_notify_flag_"+mms_id, "1");
							JedisUtil.expire("mms_notify_flag_"+mms_id, 60*15);
						}
					}
					long duration = System.currentTimeMillis() - begin;
					logger.info(sp+":第二次推送，对方系统异常延迟15分钟，json:"+json+"url:"+url+",resp:"+resp+" ("+(duration)+"ms)");
				}catch(Exception e1){
					logger.error("LiantongMmsTemplateStatusPushThread recv second error!"+e.getMessage(), e);
					try{
						Thread.sleep(180000);
					}catch (Exception e2) {
						logger.error("180,process error:"+e.getMessage());
					}
					try{
						String resp=HttpClientUtil.post(url, json,charset);
						if(resp==null||"".equals(resp)){
							JedisUtil.set("mms_notify_flag_"+mms_id, "1");
							JedisUtil.expire("mms_notify_flag_"+mms_id, 60*15);
						}else{
							JSONObject jsonObject = JSONObject.parseObject(resp);
							String code = jsonObject.getString("code");
							if("0000".equals(code)){
								JedisUtil.set("mms_notify_flag_"+mms_id, "1");
								JedisUtil.expire("mms_notify_flag_"+mms_id, 60*60*24*7);
							}else{
								JedisUtil.set("mms_notify_flag_"+mms_id, "1");
								JedisUtil.expire("mms_notify_flag_"+mms_id, 60*15);
							}
						}
						long duration = System.currentTimeMillis() - begin;
						logger.info(sp+":第三次推送，对方系统异常延迟15分钟，json:"+json+"url:"+url+",resp:"+resp+" ("+(duration)+"ms)");
					}catch(Exception e2){
						// When all three attempts throw, the flag lasts one hour (3600 s) before
						// the record is pushed again.
						JedisUtil.set("mms_notify_flag_"+mms_id, "1");
						JedisUtil.expire("mms_notify_flag_"+mms_id, 60*60);
						logger.error(sp+",第三次推送失败，延迟1小时json:"+json+"url:"+url+"error:"+e.getMessage(), e2);
					}
				}
				long duration = System.currentTimeMillis() - begin;
				logger.error(sp+":json:"+json+"url:"+url+",resp:"+e.getMessage()+" ("+(duration)+"ms)", e);
			}
		}
		// The result is "1" on every path, and process ignores it.
		return result;
	}
	
	/**
	 * Overrides the base check so the run loop continues only while the reply URL is non-null and
	 * non-empty. An empty URL makes run return at its next check.
	 */
	@Override
	public boolean isPushReply() {
		return sp.getReplyUrl()!=null && !"".equals(sp.getReplyUrl());
	}
}
