/*
 * Pushes SMS replies for one SP by fetching up to 40 pending rows per call and handing them to the
 * inherited recv as UTF-8.
 */
package cn.com.talrolor.push.lingyang;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.dao.SmsReplyDAO;
import cn.com.talrolor.push.lingyangMmsV2.LingyangMmsV2ReplyPushThread;

import java.util.List;
import java.util.Map;

/**
 * 瓴羊短信上行推送 (code 29): the reply format of LingyangMmsV2ReplyPushThread on the replies of
 * SmsReplyDAO.getLingyangReplys.
 */
public class LingyangReplyPushThread extends LingyangMmsV2ReplyPushThread {

	/**
	 * The batch size passed to SmsReplyDAO.getLingyangReplys on each process call.
	 */
	private static final int returnSize = 40;

	public LingyangReplyPushThread(SpInfo sp) {
		super(sp);
	}

	@Override
	public void process() {
		List<Map<String, String>> data = SmsReplyDAO.getLingyangReplys(sp.getId(), returnSize);
		// An empty batch makes no call, so nothing is sent when there is nothing to push.
		if (data.size() > 0) {
			recv(data, "utf-8");
		}
	}
}
