/*
 * Polls unpushed replies for one sp and posts them one at a time as a form field "content#mobile"
 * to the sp's reply URL. run loops while not stopped and a reply URL is set, calling process and
 * then sleeping loop_reply_time ms (default 2000). process fetches up to 200 replies as a JSON
 * array plus a comma-separated id list, createRequestmap turns each JSON entry into a one-key map,
 * and recv pairs map i with id i. A failed post is retried twice, after 5 seconds and then after 3
 * minutes.
 */
package cn.com.talrolor.push.gangda;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GangdaSmsReplyPushThread extends ReplyPushThread {

	private static Logger logger = LoggerFactory.getLogger(GangdaSmsReplyPushThread.class);	
	private SpInfo sp;
	/**
	 * Static, so it is read once per class load and shared by every instance.
	 */
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);
	private int returnSize = 200;	

	public GangdaSmsReplyPushThread(SpInfo sp){
		this.sp = sp;
	}
	
	
	@Override
	public void run() {
		while(!stop && isPushReply()) {
			try {
				process();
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
	
	
	public void process(){
		String spId = sp.getId();
		// The returned map is expected to carry "size", "replys" (a JSON array) and "ids"
		// (comma-separated, in the same order as the array).
		Map<String, String> map = SmsReplyDAO.getPinganReplysToJson(spId, returnSize);
		if(map!=null&&map.get("size")!=null){
			// A non-numeric size throws here; run catches it and waits for the next poll.
			int size = Integer.valueOf(map.get("size"));
			if(size>0){
				recv(map, "utf-8");
			}			
		}		
	}
	
	public List<Map<String, String>> createRequestmap(String replys){
		List<Map<String, String>> contentList = new ArrayList<>();
		try {
			// If parsing fails, the list built so far, possibly empty, is returned, and those
			// replies stay unmarked until a later poll.
			JSONArray replyArr = JSONObject.parseArray(replys);
			for(int i=0;i<replyArr.size();i++){
				Map<String, String> itemMap = new HashMap<>();
				StringBuilder body =new StringBuilder("");
				JSONObject reply = replyArr.getJSONObject(i);
				String mobile = reply.getString("mobile");
				String content = reply.getString("content");
				// For content "hi" and mobile "123" the field is "hi#123"; a missing content or
				// mobile appears as the text "null".
				itemMap.put("content", body.append(content).append("#").append(mobile).toString());
				contentList.add(itemMap);
			}
		} catch (Exception e) {
			logger.error("createRequestmap:",e);
		}
		
        return contentList;    
	}
	
	public String recv(Map<String, String> reports_map, String charset){
		// Only the result of the last item sent is returned.
		String result = "1";
		long begin = System.currentTimeMillis();
		if(reports_map!=null&&reports_map.size()>0){
			String reports = reports_map.get("replys");
			String ids = reports_map.get("ids");
			String url = sp.getReplyUrl();
			List<Map<String, String>> bodys = createRequestmap(reports);
			try {
				if(!bodys.isEmpty() ){	
					// bodys follow the order of the replies, so item i belongs to the i-th id
					String[] idArray = ids.split(",");
					int i = 0;
					for(Map<String, String> body:bodys){
						// If there are fewer ids than bodies, the array index throws, the outer
						// catch logs it, and the remaining items wait for the next poll.
						String id = idArray[i++];
						if(body!=null&&!body.isEmpty()){
							try {
								// A 20 ms pause before each post spaces out requests to the
								// endpoint.
								sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							String resp = HttpClientUtil.post2(url, body, charset);
							// processResponse marks this item's id only.
							result = processResponse(resp, id);
							if(!"0".equals(result)){
								try {
									Thread.sleep(5000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								resp = HttpClientUtil.post2(url, body, charset);
								result = processResponse(resp, id);
								if (!"0".equals(result)) {
									try {
										// An item that fails twice blocks this thread for about
										// three minutes, so later items in the batch wait behind
										// it.
										Thread.sleep(3 * 60 * 1000);
									} catch (Exception e) {
										e.printStackTrace();
									}
									resp = HttpClientUtil.post2(url, body, charset);
									result = processResponse(resp, id);
								}
							}					
							// Duration is measured from the start of recv, so it grows across the
							// items of one batch.
							long duration = System.currentTimeMillis() - begin;
							logger.info(Thread.currentThread().getName() + ":param_map:" + JSON.toJSONString(body) + ",resp:" + resp + " (" + duration + "ms)");
						}										
					}																			
				}	
			} catch (Exception e) {
				logger.error("港大推送出错",e);
			}
		}
		return result;
	}

	/**
	 * Despite the parameter name, recv passes a single reply id.
	 */
	public String processResponse(String resp, String ids) {
		String result = "1";
		// The response body is not inspected: any non-null response marks the reply as delivered,
		// while a failed update leaves "1", which makes recv retry the post.
		if (resp != null) {
			try {
				SmsReplyDAO.updateReplyRecordById(ids);
				result = "0";
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(resp + "_" + e.getMessage(), e);
			}
		}
		return result;
	}
		
	@Override
	public void close(){
		// stop is checked only at the top of run's loop, so the thread exits after the current
		// process call and sleep finish.
		stop = true;
	}


	@Override
	public boolean isPushReply() {
		return sp.getReplyUrl()!=null&&!"".equals(sp.getReplyUrl());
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
