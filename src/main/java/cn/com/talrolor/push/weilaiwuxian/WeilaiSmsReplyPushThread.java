/*
 * Polls stored replies for one SP account and pushes each reply on its own, as form fields, to the
 * SP's reply URL, retrying a failed push up to twice. run calls process every loop_reply_time ms
 * until stopped or until the URL is null or empty. process fetches up to returnSize replies, and
 * recv posts them one by one, using createRequestmap to build the fields. processResponse marks a
 * reply as pushed when the answer reads as success. A reply whose attempts all fail is left
 * unmarked.
 */
package cn.com.talrolor.push.weilaiwuxian;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeilaiSmsReplyPushThread extends ReplyPushThread {
	private static Logger logger = LoggerFactory.getLogger(WeilaiSmsReplyPushThread.class); 
	/**
	 * Hides the inherited sp field; every method here reads this one.
	 */
	private SpInfo sp;
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);
	private int returnSize = 400;
	public WeilaiSmsReplyPushThread(SpInfo sp) {
		this.sp = sp;
	}
	
	@Override
	public void run() {
		while (!stop && isPushReply()) {
			try {
				process();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try{
				Thread.sleep(loop_reply_time);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void process(){
		String spId = sp.getId();
		logger.info("findReply sp:" + spId);
		//上行
		Map<String, String> map = SmsReplyDAO.getReplysToJson1(spId, returnSize);
		if(map!=null&&map.get("size")!=null){
			int size = Integer.valueOf(map.get("size"));
			logger.info("findReply sp:" + spId + ",size:" + size);
			if(size>0){
				// recv's return value is ignored; success is recorded by processResponse inside
				// it.
				this.recv(map, "utf-8");
			}
		}
		
	}
	
	public Map<String,String> createRequestmap(JSONObject json){
		Map<String, String> param_map = new HashMap<String,String> ();
		try{
			// Maps stored reply fields to the form names sent: id→msg_id, callmdn→sp_code,
			// mobile→src_mobile, content→msg_content, reply_time→recv_time. If encoding the
			// content throws, the map keeps the three fields already put and lacks msg_content and
			// recv_time.
			String msg_id = json.getString("id");
			String sp_code = json.getString("callmdn");
			String src_mobile = json.getString("mobile");
			String msg_content = json.getString("content");
			String recv_time = json.getString("reply_time");
			
			param_map.put("msg_id", msg_id);
			param_map.put("sp_code", sp_code);
			param_map.put("src_mobile", src_mobile);
			// Content is URL-encoded as UTF-8 before posting, so a space becomes "+".
			param_map.put("msg_content", URLEncoder.encode(msg_content,"utf-8"));
			param_map.put("recv_time", recv_time);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return param_map;
	}
	
	/**
	 * 推送
	 */
	public String recv(Map<String,String> reports_map,String charset){
		String result = "1";
		long begin = System.currentTimeMillis();
		if(reports_map!=null&&reports_map.size()>0){
			String replys = reports_map.get("replys");
			if(replys!=null&&!"".equals(replys)){
				JSONArray array = JSONArray.parseArray(replys);
				if(array!=null&&array.size()>0){
					// result holds only the outcome of the last record, so the return value says
					// nothing about earlier ones.
					for(int i=0;i<array.size();i++){
						JSONObject json = array.getJSONObject(i);
						Map<String, String> param_map = createRequestmap(json);
						String url = sp.getReplyUrl();
						// Each reply's own id is the key marked on success, so one accepted post
						// marks exactly that reply.
						String ids = json.getString("id");
						try {
							if (param_map != null) {
								String resp = HttpClientUtil.post(url, param_map, charset);
								result = processResponse(resp, ids);
								// Each reply gets up to three attempts: at once, then after 5 s,
								// then after 3 minutes (1000*60*3 = 180000 ms). The thread blocks
								// during the waits, so later replies in the batch wait too.
								if(!"0".equals(result)){
									try{
										Thread.sleep(5000);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									resp = HttpClientUtil.post(url, param_map, charset);
									result = processResponse(resp, ids);
									if(!"0".equals(result)){
										try{
											Thread.sleep(1000*60*3);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										resp = HttpClientUtil.post(url, param_map, charset);
										result = processResponse(resp, ids);
									}
								}
								// duration counts from the start of recv, so it grows across the
								// records of one batch.
								long duration = System.currentTimeMillis() - begin;
								logger.info(
										Thread.currentThread().getName() + ":param_map:" + param_map + "url:" + url + ",resp:" + resp + " ("
												+ duration + "ms)");
							}
						} catch (Exception e) {
							// A post that throws follows the same schedule: retry after 5 s, and
							// if that also throws, once more after 3 minutes. The final error log
							// still carries the first exception.
							try{
								Thread.sleep(5000);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							try{
								String resp = HttpClientUtil.post(url, param_map, charset);
								result = processResponse(resp, ids);
							} catch (Exception ex) {
								ex.printStackTrace();
								try{
									Thread.sleep(1000*60*3);
								} catch (Exception exe3) {
									exe3.printStackTrace();
								}
								try{
								String resp = HttpClientUtil.post(url, param_map, charset);
								result = processResponse(resp, ids);
								} catch (Exception exe) {
									exe.printStackTrace();
								}
							}
							long duration = System.currentTimeMillis() - begin;
							logger.error(
									Thread.currentThread().getName() + ":param_map:" + param_map + "url:" + url + ",resp:" + e.getMessage() + " ("
											+ duration + "ms)",
									e);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 通过接口回执状态判断发送是否成功
	 */
	public String processResponse(String resp,String ids){
		String result = "1";
		try{
			if (resp != null && !"".equals(resp)) {
					//推送成功才更新
				if(resp.toLowerCase().replace("unsucc", "").contains("succ")||resp.toLowerCase().replace("unsucc", "").contains("success")||resp.toLowerCase().equals("0")){
					SmsReplyDAO.updateReplyRecordById(ids);
					result = "0";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(resp+"_"+ex.getMessage(), ex);
		
		}
		return result;
	}
	
	@Override
	public boolean isPushReply() {
		return sp.getReplyUrl() != null && !"".equals(sp.getReplyUrl());
	}
	
}
