/*
 * Polls pending replies for one SP and posts each batch to the SP's reply URL until stop is set or
 * the URL is blank. run calls process and then pauses; process fetches a prepared JSON body and
 * ids from SmsReplyDAO and hands them to recv. recv posts the body and lets processResponse decide
 * success from the response code and mark the records. A rejected push is retried twice, after a
 * five-minute wait and then a ten-minute wait, on this same thread.
 */
package cn.com.talrolor.push.zhongyuanxiaojing;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.util.HttpClientUtil;
import cn.com.talrolor.push.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 推送上行短信
 */
public class ZhongYuanReplyPushJSONThread extends ReplyPushThread {

	private static Logger logger = LoggerFactory.getLogger(ZhongYuanReplyPushJSONThread.class);

	/**
	 * Pause in milliseconds between polling passes, read from system configuration with a default
	 * of 2000.
	 */
	private static int loop_reply_time = SystemMessage.getInteger("loop_reply_time", 2000);

    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	/**
	 * Limit passed to the DAO on every pass, so each pass handles at most this many replies.
	 */
	private int returnSize = 1;

	public ZhongYuanReplyPushJSONThread(SpInfo sp) {
		this.sp = sp;
	}

	@Override
	public void run() {
		// isPushReply is checked before every pass, so a reply URL cleared through setSp ends the
		// thread at the next pass.
		while (!stop) {
            if(isPushReply()){
                try {
                    process();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // the pause follows a failed pass too
                try {
                    Thread.sleep(loop_reply_time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
				break;
			}
		}
    }

    public void process(){
        String spId = sp.getId();

        String url = sp.getReplyUrl();
        logger.info("findReply sp:"+spId);
        // The returned map holds "size", "replys" (the ready request body) and "ids". If the map
        // is null or has no "size", nothing is pushed this pass.
        Map<String, String> map = SmsReplyDAO.getReplysZhongYuanToJsonSubPort(spId,returnSize,sp.getPwd());

        if (map != null) {
            if(map.get("size")!=null){
                // A non-numeric size makes Integer.valueOf throw; run logs the exception and still
                // pauses before the next pass.
                int size = Integer.valueOf(map.get("size"));
                logger.info("findReply sp:"+ spId + ",size:"+ size);
                if (size > 0) {
                    recv(map, "utf-8", url);
                }
            }
        }
    }

    /**
     * Returns "0" once a post is accepted and "1" otherwise, including for blank replys. The worst
     * case holds this thread for fifteen minutes of sleep (300000 + 600000 ms) plus three HTTP
     * calls, and no other reply is fetched in that time.
     */
    public String recv(Map<String, String> reports_map, String charset, String url) {
        String result = "1";
        long begin = System.currentTimeMillis();
        if (reports_map != null && reports_map.size() > 0) {
            String replys = reports_map.get("replys");
            String ids = reports_map.get("ids");
            try {
                if (StringUtils.isNotBlank(replys)) {
                    String resp = HttpClientUtil.post(url, replys, charset);
                    long duration = System.currentTimeMillis() - begin;
                    logger.info("replys:" + replys + ",sp:" + sp.getId() + ",url:" + url
                            + ",resp:" + resp + " (" + duration + "ms)");
					result=processResponse(resp,ids);
					// 如果推送失败的情况下,推送第二次
					if (result.equals("1")) {
						logger.error("第一次推送失败,等待第二次推送，sp:"+sp.getId()+",resp:"+resp+",上行处理结果:"+result);
						// The sleep blocks the polling loop, so no new replies for this SP are
						// fetched while waiting.
						Thread.sleep(300000);
						resp = HttpClientUtil.post(url, replys, charset);
						result=processResponse(resp,ids);
						// 如果推送失败的情况下,推送第三次
						if (result.equals("1")) {
							logger.error("第二次推送失败,等待第三次推送，sp:"+sp.getId()+",resp:"+resp+",上行处理结果:"+result);
							Thread.sleep(600000);
							resp = HttpClientUtil.post(url, replys, charset);
							result=processResponse(resp,ids);
							// 如果推送失败的情况下
							if (result.equals("1")) {
								logger.error("三次推送失败不推送，sp:"+sp.getId()+",resp:"+resp+",上行处理结果:"+result);
								// This is the same DAO update the success path uses, so an
								// exhausted batch ends in the same record state as a delivered
								// one.
								SmsReplyDAO.updateReplyRecordById(ids);
							}
						}
					}
                }
            } catch (Exception e) {
                // A failed post or an interrupted sleep skips the remaining attempts without
                // marking the records, and the last assigned result is returned.
                long duration = System.currentTimeMillis() - begin;
                logger.error("replys:" + replys + ",sp:" + sp.getId() + ",url:"
                        + sp.getReplyUrl() + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }

    /**
     * Success needs a JSON body whose "code" is exactly "0000000". In that case the records in ids
     * are updated before "0" is returned. A blank body, an unparsable body or any other code
     * leaves them untouched and gives "1".
     */
    public String processResponse(String resp,String ids){
		String result = "1";
		try {
			if (StringUtils.isNotBlank(resp)) {
                JSONObject respJson = JSON.parseObject(resp);
                String code = respJson.getString("code");
				if("0000000".equals(code)){
					SmsReplyDAO.updateReplyRecordById(ids);
					result="0";
				}
			}
			logger.info("sp:"+ sp.getId() + "，resp:" + resp+",上行处理结果(1:重新推送)：" + result);
		} catch (Exception e) {
			logger.error(resp + "_" + e.getMessage(), e);
		}
		return result;
    }


	@Override
	public boolean isPushReply() {
		// A null or empty URL disables pushing; a URL of only spaces still counts as set.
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
