/*
 * Pulls stored SMS replies for one SP and adds them as customers through a customer API, using
 * credentials held in the SP's reply URL. On each timed round, processReply() fetches up to 40
 * replies and, if keywords are configured, sets aside replies that contain none of them. It builds
 * one customer batch from the rest. processResponse() maps the per-item result indexes back to
 * reply ids, and toDB() marks those ids as pushed or failed.
 */
package cn.com.talrolor.push.scrm;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.StringUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.ec.v2.config.Config;
import com.ec.v2.entity.customer.AddCustomerFailureItem;
import com.ec.v2.entity.customer.AddCustomerResp;
import com.ec.v2.entity.customer.AddCustomerSuccessItem;
import com.ec.v2.entity.customer.AddCustomerVo;
import com.ec.v2.entity.customer.CustomerDetail;
import com.ec.v2.service.Customer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCRMReplyPushThread extends ReplyPushThread{
	
	private final Logger logger = LoggerFactory.getLogger(SCRMReplyPushThread.class);	
	private final int loop_reply_time = SystemMessage.getInteger("loop_reply_time",60000);	 	
	
	/**
	 * Semicolon-separated keywords; when empty, every fetched reply is pushed.
	 */
	private final String reply_content_limit = SystemMessage.getString("reply_content_limit","");
	
	private final static DateTimeFormatter formatter=DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	
	private final static DateTimeFormatter dayFormatter=DateTimeFormatter.ofPattern("yyyyMMdd");
	private final static DateTimeFormatter foundDateFormatter=DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	
	private final static int returnSize = 40;
	
	public SCRMReplyPushThread(SpInfo sp){
		this.sp = sp;
	}
	
	public void run() {
		// A config that fails to parse only logs an error; the loop sleeps loop_reply_time ms
		// (default 60000) and tries again.
		while (!stop && isPushReply()) {			
			try {
				Map<String,String> map = getPushKey(sp.getReplyUrl());
				logger.info("scrm pushKey corpId:"+map.get("corpId")+",appId:"+map.get("appId"));
				processReply(map);	//推送回复状态报告
			} catch (Exception e) {
				logger.error("scrm process error:"+e.getMessage());
			}			
			// 暂停
			try {
				Thread.sleep(loop_reply_time);
			} catch (Exception e) {
				logger.error(loop_reply_time+",scrm process error:"+e.getMessage());
			}
		}
	}
	
	public void processReply(Map<String,String> param){
		try {
			long corpId = Long.parseLong(param.get("corpId"));
			String appId = param.get("appId");
			String secret = param.get("secret");
			long userId = Long.parseLong(param.get("userId"));
			List<Map<String,String>> list = SmsReplyDAO.getSCRMRecord(sp.getId(),returnSize);
			if(list.size()<=0){
				return;
			}
			// Config is initialised only when there are records, after the empty check.
			Config.initConfig(corpId,appId,secret);
			
			AddCustomerVo dto=new AddCustomerVo();
			dto.setOptUserId(userId);//由SCRM分配账号
			List<CustomerDetail> cust= new ArrayList<CustomerDetail>();
			dto.setList(cust);			

			String[] group = null;
			if(!StringUtil.isNullOrEmpty(reply_content_limit)){
				group = reply_content_limit.split(";");
				logger.info("reply_content_limit:"+reply_content_limit+",group:"+JSONArray.toJSONString(group));
			}
			String ids = "";
			String not_push_ids = "";
			// ids must list the pushed records in the same order as cust, because processResponse
			// finds each result's id by its position in this string.
			for (Map<String,String> map : list) {				
				String content = map.get("content");
				if(StringUtil.isNullOrEmpty(content)){
					content = "";
				}
				String mobile = map.get("mobile");
				//过滤只包含关键词的记录			
				boolean flag = false;
				if(group != null && group.length>0){
					for(String s:group){
						if(!StringUtil.isNullOrEmpty(s) && content.contains(s)){
							flag = true;
							logger.info("SCRMReplyPushThread mobile："+mobile+", content:"+content+" contains s:"+s);
							break;
						}
					}
				}		
				// Replies with no matching keyword are marked as handled without a failure text,
				// so they are not fetched again.
				if(group != null && group.length>0 && !flag){
					not_push_ids += map.get("id")+",";
					continue;
				}
				
				ids += map.get("id")+",";
				String region = map.get("region");
				if(!StringUtil.isNullOrEmpty(region)){
					// Keeps the second space-separated word, e.g. "广东 深圳" gives "深圳", or the only
					// word, e.g. "北京". The literal "null" or an empty region becomes 未知.
					String[] words = region.split(" ");
					region = words.length > 1 ? words[1] : words[0];
					if(region.equals("null")){
						region = "未知";
					}
				}else{
					region = "未知";
				}
				String replyTime = map.get("replyTime");
				// replyTime must be yyyyMMddHHmmss. A bad value throws to the outer catch before
				// not_push_ids or any response is written, so the whole batch stays unmarked.
				LocalDateTime dateTime= LocalDateTime.parse(replyTime,formatter);
				String day = dateTime.format(dayFormatter);
				String foundDate = dateTime.format(foundDateFormatter);
				// Region, the literal "DH" and the reply day, e.g. "深圳" with day yyyyMMdd gives
				// "深圳DH" followed by those eight digits.
				String regionInfo = region+"DH"+day;
				CustomerDetail cd = new CustomerDetail();
				cd.setName(content);//客户名称		
				cd.setCall(regionInfo);//地区+日期信息						
				cd.setMobile(map.get("mobile"));//手机
				cd.setFounddate(foundDate);//到访日期			
				cd.setFollowUserId(dto.getOptUserId());//归属人员
				cust.add(cd);
			}			
			
			if(!StringUtil.isNullOrEmpty(not_push_ids)){
				toDB(not_push_ids,1);
			}
			
			if(cust.size()<=0){
				logger.info("SCRMReplyPushThread cust.size<=0,return");
				return;
			}			
			
			AddCustomerResp res = Customer.addCustomer(dto);
			logger.info("scrm reply ids:"+ids+" ,param:"+JSONObject.toJSONString(dto)+",resp:"+JSONObject.toJSONString(res));
			if(ids.endsWith(",")){
				ids = ids.substring(0, ids.length() - 1);
			}		
			processResponse(res,ids);
		} catch (Exception e) {
			logger.error("scrm reply status push exception:"+e.getMessage(),e);
		}
	}
	
	/**
	 * The reply URL holds a JSON object with corpId, appId, secret and userId. A leading "http" is
	 * dropped before parsing, so "http{...}" parses as "{...}".
	 */
	private Map<String,String> getPushKey(String url){
		if(url.startsWith("http")){
			url = url.substring(4);
		}
		return JSONObject.parseObject(url, new TypeReference<HashMap<String,String>>(){});
	}
	
	/**
	 * With code 200, each failure and success item carries the index of its customer in the batch.
	 * For example, with ids "7,9", failure index 1 marks id 9 as failed. A non-200 code, a null
	 * reply or a throw marks every id in the batch as failed.
	 */
	public void processResponse(AddCustomerResp res,String ids){
		try {
			if(res != null){
					int code = res.getCode();
					if(code == 200){
						String[] idGroup = ids.split(",");
						List<AddCustomerFailureItem> failureItems = res.getData().getFailureList();
						List<AddCustomerSuccessItem> successItems = res.getData().getSuccessIdList();
						String failIds = "";
						for(AddCustomerFailureItem failureItem:failureItems){
							int index = failureItem.getIndex();
							failIds+=idGroup[index]+",";
						}
						toDB(failIds,0);						
						String succIds = "";
						for(AddCustomerSuccessItem successItem:successItems){
							int index = successItem.getIndex();
							succIds += idGroup[index]+",";
						}
						toDB(succIds,1);
					}else{
						SmsReplyDAO.updateReplyRecordById(ids,"推送失败！");
					}
				
			}else{
				SmsReplyDAO.updateReplyRecordById(ids,"推送失败！");
			}
		} catch (Exception e) {
			SmsReplyDAO.updateReplyRecordById(ids,"推送失败！");
			logger.error("scrm reply push error:"+e.getMessage(),e);
		}
	}
	
	/**
	 * Does nothing on an empty id string and strips one trailing comma. Type 0 records the failure
	 * text; any other type uses the one-argument update.
	 */
	private void toDB(String ids,int type){
		if(StringUtil.isNullOrEmpty(ids)){
			return;
		}
		if(ids.endsWith(",")){
			ids = ids.substring(0, ids.length() - 1);
		}			
		if(type==0){
			SmsReplyDAO.updateReplyRecordById(ids,"推送失败！");
		}else{
			SmsReplyDAO.updateReplyRecordById(ids);
		}
	}
	
}
