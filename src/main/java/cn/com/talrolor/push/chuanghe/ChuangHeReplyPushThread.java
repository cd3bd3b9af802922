/*
 * Polls pending replies for one SP, posts them to the SP's reply URL and marks them through
 * SmsReplyDAO when the response counts as success. run repeats process with a pause while the
 * thread runs and a reply URL is set. process fetches a map by SP id and username. recv wraps the
 * "replys" text in a single "deliver" parameter, posts it, and hands the response and the "ids"
 * string to processResponse. An empty or null response also marks the replies as sent.
 */
package cn.com.talrolor.push.chuanghe;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChuangHeReplyPushThread extends ReplyPushThread {
	private static Logger logger = LoggerFactory.getLogger(ChuangHeReplyPushThread.class);
	/**
	 * Uses the same property key as the other reply thread, but falls back to 2000 ms instead of
	 * 60000.
	 */
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time",2000);
	private static String push_signid_sp = SystemMessage.getString("push_signid_sp", "");
	public ChuangHeReplyPushThread(SpInfo sp) {
		this.sp = sp;
	}
	@Override
	public void run() {
		while(!stop&&isPushReply()){
			try {
				this.process();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(loop_reply_time);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@SuppressWarnings("unchecked")
	public void process(){
		String spId = sp.getId();
		logger.info("findReply sp:"+spId);
		Map<String,String> map =  SmsReplyDAO.getChuangHeReplys(spId,sp.getUsername());
		// A null map or one without "size" skips the round. A non-numeric size throws into run's
		// catch.
		if(map!=null&&map.get("size")!=null){
			int			size=Integer.valueOf(map.get("size"));
			logger.info("findReply sp:"+spId+",size:"+size);
			if(size>0){
				this.recv(map,"utf-8");
			}
		}
	}


	public Map<String, String> createRequestmap(String replys) {
		Map<String,String> param_map  = new HashMap<String,String>();
		try{
				param_map.put("deliver", replys);
		}catch(Exception e){
			e.printStackTrace();
		}
		return param_map;
	}
	public String recv(Map<String, String> reports_map,
			String charset) {
		String result="1";  
		long begin= System.currentTimeMillis();
		if(reports_map==null||reports_map.size()<=0){
			return result;
		}
		// ids stays a plain string and goes to updateReplyRecordById unchanged.
		String reports = reports_map.get("replys");
		String ids = reports_map.get("ids");
		Map<String,String> param_map  = createRequestmap(reports);
		String url = sp.getReplyUrl();
		try{
			// createRequestmap never returns null, so the post always runs.
			if(param_map!=null){
				String resp = HttpClientUtil.post(url, param_map, charset);	
				result = this.processResponse(resp, ids);
				long duration = System.currentTimeMillis() - begin;
				logger.info("param_map:" + param_map + ",sp:"+sp.getId()+",url:"+url+",resp:" + resp + " (" + duration + "ms)");
				
			}
			}catch(Exception e){
				// On an exception the replies are not marked, and a 3 s pause adds to the loop
				// sleep before "1" is returned.
				long duration = System.currentTimeMillis() - begin;				
			logger.error("param_map:" + param_map + ",sp:"+sp.getId()+",url:"+sp.getReplyUrl()+",resp:" +e.getMessage()+ " (" + duration + "ms)",e);
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
		}
			
		return result;
	}
	
	
	public String processResponse(String resp, String ids) {
		String result="1";   	
			try {
				// The JSON tests run only when the cheaper tests fail. A body that contains
				// "result" or "code" but is not JSON, such as "errcode: 5", makes parseObject
				// throw, and the catch returns "1". Because the body is lowercased before parsing,
				// keys like "Code" also match.
				if(resp!=null&&!"".equals(resp)){
					// Any body containing "succ" (not "unsucc") or 成功, or whose "result" or "code"
					// field is 0, counts as success. So does a body equal to "1", "0" or "received".
					if(resp.toLowerCase().replace("unsucc", "").contains("succ")||resp.toLowerCase().replace("unsucc", "").contains("success")||resp.toLowerCase().equals("1")||(resp.toLowerCase().contains("result")&&"0".equals(JSONObject.parseObject(resp.toLowerCase()).getString("result")))
							||(resp.toLowerCase().contains("code")&&Integer.valueOf(0).equals(JSONObject.parseObject(resp.toLowerCase()).getInteger("code")))||resp.toLowerCase().contains("成功")||resp.toLowerCase().equals("0")||resp.toLowerCase().equals("received")){
						// If the update throws, the catch leaves result at "1", and the same
						// replies are fetched and sent again.
						SmsReplyDAO.updateReplyRecordById(ids);
						result="0";
					}
				}else{
					// A null or empty response body counts as acceptance.
					SmsReplyDAO.updateReplyRecordById(ids);
					result="0";
				}
				
			}catch(Exception e){
				e.printStackTrace();
				logger.error(resp+"_"+e.getMessage(),e);
			}		
		return result;
	}
	
	@Override
	public boolean isPushReply() {
		return sp.getReplyUrl() != null && !"".equals(sp.getReplyUrl());
	}
	@Override
	public SpInfo getSp() {
		return sp;
	}
	@Override
	public void setSp(SpInfo sp) {
		this.sp = sp;
	}
}
