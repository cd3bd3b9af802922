/*
 * Reloads the SP settings from SpInfoDAO.getApiSP() every 30 seconds and keeps, per SP id, up to
 * five push worker threads in step with them: report, reply, MMS reply, aim parse and MMS sign
 * report, each kind in its own map keyed by SP id. For the first three, a valid http URL decides
 * whether a thread exists, and batchApiSms, ztSms and push_buyun decide its class. A thread of the
 * wrong class is closed and replaced, and one whose URL turned invalid is closed and dropped. Aim
 * and sign-report threads start once their gate method agrees and later only take new settings.
 * Threads of SP ids that left the settings are then closed.
 */
package cn.com.talrolor.push.main;

import cn.com.talrolor.push.HNchaoxin.HNSmsReplyPushThread;
import cn.com.talrolor.push.aim.AimParsePushThread;
import cn.com.talrolor.push.aim.MengzhaoAimParsePushThread;
import cn.com.talrolor.push.aim.MobileYueXinParseCallbackPushThread;
import cn.com.talrolor.push.ants.AntsMmsReplyPushThread;
import cn.com.talrolor.push.ants.AntsMmsReportPushThread;
import cn.com.talrolor.push.ants.AntsSmsReplyPushThread;
import cn.com.talrolor.push.ants.AntsSmsReportPushThread;
import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.buyun.BuYunSmsReplyPushThread;
import cn.com.talrolor.push.buyun.BuYunSmsReportPushThread;
import cn.com.talrolor.push.cainiao.CainiaoReplyPushThread;
import cn.com.talrolor.push.cainiao.CainiaoReportPushThread;
import cn.com.talrolor.push.caixiu.CaixiuSmsReplyPushThread;
import cn.com.talrolor.push.caixiu.CaixiuSmsReportPushThread;
import cn.com.talrolor.push.chuanghe.ChuangHeReplyPushThread;
import cn.com.talrolor.push.chuanghe.ChuangHeReportPushThread;
import cn.com.talrolor.push.dao.SpInfoDAO;
import cn.com.talrolor.push.gangda.GangdaSmsReplyPushThread;
import cn.com.talrolor.push.huizhong.HuiZhongSmsReplyPushThread;
import cn.com.talrolor.push.jiankang.JianKangReplyPushThread;
import cn.com.talrolor.push.jiankang.JianKangReportPushThread;
import cn.com.talrolor.push.jingdongyun.JingDongYunMmsReplyPushThread;
import cn.com.talrolor.push.jingdongyun.JingDongYunSmsReportPushThread;
import cn.com.talrolor.push.liantong.LiantongMmsReplyPushThread;
import cn.com.talrolor.push.liantong.LiantongMmsReportPushThread;
import cn.com.talrolor.push.liantong.LiantongMmsTemplateStatusPushThread;
import cn.com.talrolor.push.lingyang.LingyangReplyPushThread;
import cn.com.talrolor.push.lingyang.LingyangReportPushThread;
import cn.com.talrolor.push.lingyangMmsV2.LingyangMmsTemplateStatusPushThread;
import cn.com.talrolor.push.lingyangMmsV2.LingyangMmsV2ReplyPushThread;
import cn.com.talrolor.push.lingyangMmsV2.LingyangMmsV2ReportPushThread;
import cn.com.talrolor.push.lujintongreply.LuJinTongSmsReplyPushThread;
import cn.com.talrolor.push.luoshu.LuoShuSmsReplyPushThread;
import cn.com.talrolor.push.mms.MmsTemplateStatusPushThread;
import cn.com.talrolor.push.mmsSign.BaseMmsSignReportPushThread;
import cn.com.talrolor.push.mmsSign.ChinaUnicomMmsSignReportPushThread;
import cn.com.talrolor.push.pingan.PinganReportPushThread;
import cn.com.talrolor.push.pingan.PinganSmsReplyPushThread;
import cn.com.talrolor.push.pinganreply.TFNPingAnSmsReplyPushThread;
import cn.com.talrolor.push.reply.ReplyPushThread;
import cn.com.talrolor.push.reply.SmsReplyPushJSONThread;
import cn.com.talrolor.push.reply.SmsReplyPushThread;
import cn.com.talrolor.push.reply.ZTSmsReplyPushThread;
import cn.com.talrolor.push.report.BatchApiReportPushThread;
import cn.com.talrolor.push.report.ReportPushThread;
import cn.com.talrolor.push.report.SmsReportPushJSONThread;
import cn.com.talrolor.push.report.SmsReportPushThread;
import cn.com.talrolor.push.report.ZTReportPushThread;
import cn.com.talrolor.push.scrm.SCRMReplyPushThread;
import cn.com.talrolor.push.shuhe.ShuheReplyPushThread;
import cn.com.talrolor.push.shuhe.ShuheReportPushThread;
import cn.com.talrolor.push.shujucs.ShuJuSmsReplyPushThread;
import cn.com.talrolor.push.util.SystemMessage;
import cn.com.talrolor.push.voice.VoiceReportPushJSONThread;
import cn.com.talrolor.push.wangyi.WangYiSmsReplyPushJSONThread;
import cn.com.talrolor.push.weilaiwuxian.WeilaiSmsReplyPushThread;
import cn.com.talrolor.push.weilaiwuxian.WeilaiSmsReportPushThread;
import cn.com.talrolor.push.weizong.WeiZongReplyPushJSONThread;
import cn.com.talrolor.push.weizong.WeiZongReportPushJSONThread;
import cn.com.talrolor.push.xinfei.XinFeiReplyPushJSONThread;
import cn.com.talrolor.push.xinfei.XinFeiReportPushJSONThread;
import cn.com.talrolor.push.youkun.YouKunSmsReplyPushThread;
import cn.com.talrolor.push.youkun.YouKunSmsReportPushThread;
import cn.com.talrolor.push.yuantong.YuanTongSmsReplyPushThread;
import cn.com.talrolor.push.yuantong.YuanTongSmsReportPushThread;
import cn.com.talrolor.push.zhilianzhaoping.ZhiLianZhaoPingSmsReplyPushThread;
import cn.com.talrolor.push.zhilianzhaoping.ZhiLianZhaoPingSmsReportPushThread;
import cn.com.talrolor.push.zhongan.ZhongAnSmsReplyPushJSONThread;
import cn.com.talrolor.push.zhongan.ZhongAnSmsReportPushJsonThread;
import cn.com.talrolor.push.zhongyi.ZhongYiSmsReplyPushThread;
import cn.com.talrolor.push.zhongyuanxiaojing.ZhongYuanReplyPushJSONThread;
import cn.com.talrolor.push.zhongyuanxiaojing.ZhongYuanReportPushJSONThread;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as one long-lived thread whose run() loops forever. The four static maps below are shared
 * by every instance of this class, while the sign-report map belongs to each instance. A second
 * instance would therefore see the report, reply, MMS reply and aim threads of the first, but
 * would start its own sign-report threads.
 */
public class MainThread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(MainThread.class);
	/**
	 * Holds the report push thread for each SP id. An entry exists only while the SP's report URL
	 * starts with http, and its value is replaced whenever the class chosen from batchApiSms,
	 * ztSms and push_buyun differs from the class of the running thread.
	 */
	private static Map<String, ReportPushThread> report_map = new HashMap<String, ReportPushThread>();
	/**
	 * Its threads receive the SpInfo as loaded, with the SP's own reply URL. An entry lives while
	 * that reply URL starts with http, independently of the report and MMS reply entries for the
	 * same SP id.
	 */
	private static Map<String, ReplyPushThread> reply_map = new HashMap<String, ReplyPushThread>();//上行推送线程 Map
	/**
	 * Holds the MMS reply push thread for each SP id. Its threads get a serialized copy of the
	 * SpInfo whose reply URL is replaced by the SP's MMS reply URL, or by a URL read from
	 * SystemMessage under the SP id. Swapping the URL on the copy leaves the reply thread's SpInfo
	 * unchanged.
	 */
	private static Map<String, ReplyPushThread> mms_reply_map = new HashMap<String, ReplyPushThread>();
	/**
	 * Once added, an entry is closed only when its SP id leaves the settings. Its class is never
	 * chosen again, and it is handed a new SpInfo only when yuexinPushUrl changes.
	 */
	private static Map<String, AimParsePushThread> aim_map = new HashMap<String, AimParsePushThread>();//报备推送线程Map

	/**
	 * An instance field, unlike the four static maps, with the same lifecycle as the aim map. An
	 * entry is added once isPushMmsSignReport() agrees, updated only when mmsSignReportPushUrl
	 * changes, and removed only when the SP id leaves the settings.
	 */
	private final Map<String, BaseMmsSignReportPushThread> mms_sign_report_map = new HashMap<String, BaseMmsSignReportPushThread>();//签名推送线程 Map

	/**
	 * Each pass reconciles the five maps with the freshly loaded settings and then sleeps. An
	 * Exception ends only the current pass. An Error is not caught, so it would end this thread,
	 * and nothing here would then close the workers it started.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				// May return null, in which case the per-SP loop is skipped and the threads are kept.
				Map<String, SpInfo> spMap = SpInfoDAO.getApiSP();
				// Serializes the whole settings map to JSON on every pass, so the full SpInfo of
				// each SP reaches the info log every 30 seconds.
				logger.info("spMap:"+String.valueOf(JSONObject.toJSON(spMap)));
				if (spMap != null) {
					// Each SP id goes through five independent steps: report, reply, MMS reply,
					// aim and sign report. An exception in any step aborts the rest of the pass,
					// so SP ids later in the map's iteration order wait until the next pass.
					for (Iterator<String> it = spMap.keySet().iterator(); it.hasNext();) {
						String spId = it.next();
						SpInfo spInfo = spMap.get(spId);
						// Handles an existing report thread by checking its URL and class again.
						// The new-thread branch below uses the same URL rule and the same class
						// precedence, so a thread started there is kept here on the next pass if
						// nothing changed.
						if (report_map.containsKey(spId)) {
							ReportPushThread reportThread = report_map.get(spId);
							String reportUrl = spInfo.getReportUrl();
							if (reportUrl != null && !"".equals(reportUrl) && reportUrl.startsWith("http")) {
								// These flags are compared as exact strings, so a value such as "
								// 1" or "01" counts as not set and falls through to the next test.
								String batchApiSms = spInfo.getBatchApiSms();
								String push_buyun = spInfo.getPush_buyun();
								String ztSms = spInfo.getZtSms();
								// Precedence: batchApiSms "1" wins over ztSms "1", which wins over
								// every push_buyun code. For example, batchApiSms "1" with
								// push_buyun "23" gives BatchApiReportPushThread, and the
								// AntsSmsReportPushThread branch is never reached.
								if (batchApiSms != null && "1".equals(batchApiSms)) {
									// Every switch follows the same order: close the old thread,
									// start the new one, then overwrite the map entry, so the map
									// holds the new thread afterwards. instanceof also passes for
									// subclasses, so a running thread whose class extends the
									// chosen one is kept.
									if (!(reportThread instanceof BatchApiReportPushThread)) {
										logger.info("切换为批量推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new BatchApiReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								} else if (ztSms != null && "1".equals(ztSms)) {
									if (!(reportThread instanceof ZTReportPushThread)) {
										logger.info("切换为ZT推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new ZTReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun!= null && "1".equals(push_buyun)) {
									if (!(reportThread instanceof BuYunSmsReportPushThread)) {
										logger.info("切换为步云推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new BuYunSmsReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun!= null && "2".equals(push_buyun)) {
									if (!(reportThread instanceof CaixiuSmsReportPushThread)) {
										logger.info("切换为彩秀推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new CaixiuSmsReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun!= null && "3".equals(push_buyun)) {//未来无线
									if (!(reportThread instanceof WeilaiSmsReportPushThread)) {
										logger.info("切换为未来无线推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new WeilaiSmsReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun!= null && "4".equals(push_buyun)) {//游昆
									if (!(reportThread instanceof YouKunSmsReportPushThread)) {
										logger.info("切换为游昆推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new YouKunSmsReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								} else if (push_buyun != null && "7".equals(push_buyun)) {//默认短信推送格式json
									if (!(reportThread instanceof SmsReportPushJSONThread)) {
										logger.info("切换为默认短信推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new SmsReportPushJSONThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "8".equals(push_buyun)) {//平安
									if (!(reportThread instanceof PinganReportPushThread)) {
										logger.info("切换为平安推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new PinganReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "11".equals(push_buyun)) {//语音通知
									if (!(reportThread instanceof VoiceReportPushJSONThread)) {
										logger.info("切换为语音通知推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new VoiceReportPushJSONThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "16".equals(push_buyun)) {//众安
									if (!(reportThread instanceof ZhongAnSmsReportPushJsonThread)) {
										logger.info("切换为众安推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new ZhongAnSmsReportPushJsonThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "17".equals(push_buyun)) {//圆通
									if (!(reportThread instanceof YuanTongSmsReportPushThread)) {
										logger.info("切换为圆通推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new YuanTongSmsReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "20".equals(push_buyun)) {//智联招聘
									if (!(reportThread instanceof ZhiLianZhaoPingSmsReportPushThread)) {
										logger.info("切换为智联推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new ZhiLianZhaoPingSmsReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "21".equals(push_buyun)) {
									if (!(reportThread instanceof SmsReportPushJSONThread)) {
										logger.info("切换为默认视频推送json格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new SmsReportPushJSONThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "22".equals(push_buyun)) {//信飞（报告是json格式）
									if (!(reportThread instanceof XinFeiReportPushJSONThread)) {
										logger.info("切换为信飞格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new XinFeiReportPushJSONThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "23".equals(push_buyun)) {//蚂蚁金服
									if (!(reportThread instanceof AntsSmsReportPushThread)) {
										logger.info("切换为蚂蚁金服推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new AntsSmsReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "24".equals(push_buyun)) {//京东云
									if (!(reportThread instanceof JingDongYunSmsReportPushThread)) {
										logger.info("切换为京东云回执状态推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new JingDongYunSmsReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "27".equals(push_buyun)) {//菜鸟
									if (!(reportThread instanceof CainiaoReportPushThread)) {
										logger.info("切换为菜鸟回执状态推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new CainiaoReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "28".equals(push_buyun)) {//创禾短信
									if (!(reportThread instanceof ChuangHeReportPushThread)) {
										logger.info("切换为创禾短信回执状态推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new ChuangHeReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "29".equals(push_buyun)) {//瓴羊短信
									if (!(reportThread instanceof LingyangReportPushThread)) {
										logger.info("切换为瓴羊短信回执状态推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new LingyangReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "30".equals(push_buyun)) {//瓴羊MMS_V2
									if (!(reportThread instanceof LingyangMmsV2ReportPushThread)) {
										logger.info("切换为瓴羊mmsV2回执状态推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new LingyangMmsV2ReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "31".equals(push_buyun)) {//微众银行
									if (!(reportThread instanceof WeiZongReportPushJSONThread)) {
										logger.info("切换为微众银行回执状态推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new WeiZongReportPushJSONThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "32".equals(push_buyun)) {//中原消金
									if (!(reportThread instanceof ZhongYuanReportPushJSONThread)) {
										logger.info("切换为中原消金回执状态推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new ZhongYuanReportPushJSONThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "33".equals(push_buyun)) {//健康短信
									if (!(reportThread instanceof JianKangReportPushThread)) {
										logger.info("切换为健康短信回执状态推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new JianKangReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "34".equals(push_buyun)) {//数禾短信
									if (!(reportThread instanceof ShuheReportPushThread)) {
										logger.info("切换为数禾短信回执状态推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new ShuheReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "35".equals(push_buyun)) {//中国联通
									if (!(reportThread instanceof LiantongMmsReportPushThread)) {
										logger.info("切换为中国联通回执状态推送格式，spInfo：" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new LiantongMmsReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (push_buyun != null && "36".equals(push_buyun)) {//蚂蚁彩信
									if (!(reportThread instanceof AntsMmsReportPushThread)) {
										logger.info("切换为蚂蚁彩信回执推送状态格式, spInfo:" + spInfo);
										reportThread.close();
										ReportPushThread reportPushThread = new AntsMmsReportPushThread(spInfo);
										reportPushThread.start();
										report_map.put(spId, reportPushThread);
									}
								}else if (!(reportThread instanceof SmsReportPushThread)) {
									logger.info("切换为标准推送格式，spInfo：" + spInfo);
									reportThread.close();
									ReportPushThread reportPushThread = new SmsReportPushThread(spInfo);
									reportPushThread.start();
									report_map.put(spId, reportPushThread);
								} 
								
								// Hands the fresh SpInfo to reportThread, the thread read from the
								// map before the checks. Edits that keep the class, such as a new
								// URL, therefore reach the running thread each pass. A replacement
								// started above already received spInfo through its constructor.
								reportThread.setSp(spInfo);
							} else {
								// The report URL is no longer valid, so the thread is closed and
								// forgotten. If a valid URL appears later, the new-thread branch
								// starts a thread again.
								reportThread.close();
								report_map.remove(spId);
							}
						} else {
							// No report thread exists yet. One is started only for a valid http
							// URL; otherwise nothing is stored and the SP is checked again on the
							// next pass.
							String reportUrl = spInfo.getReportUrl();
							if (reportUrl != null && !"".equals(reportUrl) && reportUrl.startsWith("http")) {
								logger.info("batchApiSms start "+spInfo);
								String batchApiSms = spInfo.getBatchApiSms();
								String ztSms = spInfo.getZtSms();
								// Uses the same precedence as the switch branch above:
								// batchApiSms, then ztSms, then the push_buyun codes, then the
								// SmsReportPushThread fallback. Each thread is started before it
								// is put in the map.
								if (batchApiSms != null && "1".equals(batchApiSms)) {
									ReportPushThread reportThread = new BatchApiReportPushThread(spInfo);
									reportThread.start();
									report_map.put(spId, reportThread);
								} else if (ztSms != null && "1".equals(ztSms)) {
									ReportPushThread reportThread = new ZTReportPushThread(spInfo);
									reportThread.start();
									report_map.put(spId, reportThread);
								} else {
									String push_buyun = spInfo.getPush_buyun();
									if (push_buyun != null && "1".equals(push_buyun)) {//步云
										ReportPushThread reportThread = new BuYunSmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "2".equals(push_buyun)) {//彩秀
										ReportPushThread reportThread = new CaixiuSmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "3".equals(push_buyun)) {//未来无线
										ReportPushThread reportThread = new WeilaiSmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "4".equals(push_buyun)) {//游昆
										ReportPushThread reportThread = new YouKunSmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									} else if (push_buyun != null && "7".equals(push_buyun)) {//默认短信推送格式json
										ReportPushThread reportThread = new SmsReportPushJSONThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "8".equals(push_buyun)) {//平安
										ReportPushThread reportThread = new PinganReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "11".equals(push_buyun)) {//语音通知
										ReportPushThread reportThread = new VoiceReportPushJSONThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "16".equals(push_buyun)) {//众安
										ReportPushThread reportThread = new ZhongAnSmsReportPushJsonThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "17".equals(push_buyun)) {//圆通
										ReportPushThread reportThread = new YuanTongSmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "20".equals(push_buyun)) {//智联招聘
										ReportPushThread reportThread = new ZhiLianZhaoPingSmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "21".equals(push_buyun)) {
										ReportPushThread reportThread = new SmsReportPushJSONThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "22".equals(push_buyun)) {//信飞（报告是json格式）
										ReportPushThread reportThread = new XinFeiReportPushJSONThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "23".equals(push_buyun)) {//蚂蚁金服
										ReportPushThread reportThread = new AntsSmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "24".equals(push_buyun)) {//京东云
										ReportPushThread reportThread = new JingDongYunSmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "27".equals(push_buyun)) {//菜鸟
										ReportPushThread reportThread = new CainiaoReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "28".equals(push_buyun)) {//创禾短信
										ReportPushThread reportThread = new ChuangHeReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "29".equals(push_buyun)) {//瓴羊短信
										ReportPushThread reportThread = new LingyangReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "30".equals(push_buyun)) {//瓴羊mms_v2
										ReportPushThread reportThread = new LingyangMmsV2ReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "31".equals(push_buyun)) {//微众银行
										ReportPushThread reportThread = new WeiZongReportPushJSONThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "32".equals(push_buyun)) {//中原消金
										ReportPushThread reportThread = new ZhongYuanReportPushJSONThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "33".equals(push_buyun)) {//健康短信
										ReportPushThread reportThread = new JianKangReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "34".equals(push_buyun)) {//数禾
										ReportPushThread reportThread = new ShuheReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else if (push_buyun != null && "35".equals(push_buyun)) {//中国联通
										ReportPushThread reportThread = new LiantongMmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									} else if (push_buyun != null && "36".equals(push_buyun)) {//蚂蚁彩信
										ReportPushThread reportThread = new AntsMmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}else{
										ReportPushThread reportThread = new SmsReportPushThread(spInfo);
										reportThread.start();
										report_map.put(spId, reportThread);
									}
								}
							}
						}
						// The reply step does not depend on the report step, so one SP can have a
						// report thread, a reply thread, both or neither, depending on which URLs
						// are valid.
						if (reply_map.containsKey(spId)) {
							ReplyPushThread replyThread = reply_map.get(spId);
							String replyUrl = spInfo.getReplyUrl();
							// Applies the same http URL rule as for reports, this time to the
							// reply URL.
							if (replyUrl != null && !"".equals(replyUrl) && replyUrl.startsWith("http")) {
								String push_buyun = spInfo.getPush_buyun();
								String ztSms = spInfo.getZtSms();
								// In this branch, codes 1, 2, 3, 4, 6, 7, 8 and 21 are tested
								// before ztSms, so ztSms "1" matters only for other codes. For
								// example, push_buyun "2" with ztSms "1" keeps
								// CaixiuSmsReplyPushThread.
								if (push_buyun != null && "1".equals(push_buyun)) {//步云
									if (!(replyThread instanceof BuYunSmsReplyPushThread)) {
										logger.info("上行切换为步云推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread replyPushThread = new BuYunSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "2".equals(push_buyun)) {
									if (!(replyThread instanceof CaixiuSmsReplyPushThread)) {
										logger.info("切换为彩秀模板审核状态推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread replyPushThread = new CaixiuSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "3".equals(push_buyun)) {//未来无线
									if (!(replyThread instanceof WeilaiSmsReplyPushThread)) {
										logger.info("上行切换为未来无线推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread replyPushThread = new WeilaiSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "4".equals(push_buyun)) {//游昆推送状态
									if (!(replyThread instanceof YouKunSmsReplyPushThread)) {
										logger.info("上行切换为游昆推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread replyPushThread = new YouKunSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && ("6".equals(push_buyun)||"21".equals(push_buyun))) {//6是彩信    21是视频
									if (!(replyThread instanceof MmsTemplateStatusPushThread)) {
										logger.info("上行切换为默认视频推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread replyPushThread = new MmsTemplateStatusPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "7".equals(push_buyun)) {//json格式推送 
									if (!(replyThread instanceof SmsReplyPushJSONThread)) {
										logger.info("上行切换为默认短信推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread replyPushThread = new SmsReplyPushJSONThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "8".equals(push_buyun)) {//平安  上行
									if (!(replyThread instanceof PinganSmsReplyPushThread)) {
										logger.info("上行切换为平安推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread replyPushThread = new PinganSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (ztSms != null && "1".equals(ztSms)) {
									if (!(replyThread instanceof ZTSmsReplyPushThread)) {
										logger.info("上行切换为ZT推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread replyPushThread = new ZTSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "9".equals(push_buyun)) {
									if (!(replyThread instanceof LuoShuSmsReplyPushThread)) {
										logger.info("上行切换为逻树推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread luoShuReplyPushThread = new LuoShuSmsReplyPushThread(spInfo);
										luoShuReplyPushThread.start();
										reply_map.put(spId, luoShuReplyPushThread);
									}
								}else if (push_buyun != null && "10".equals(push_buyun)) {
									if (!(replyThread instanceof ShuJuSmsReplyPushThread)) {
										logger.info("上行切换为数据传输推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread shuJuReplyPushThread = new ShuJuSmsReplyPushThread(spInfo);
										shuJuReplyPushThread.start();
										reply_map.put(spId, shuJuReplyPushThread);
									}
								}else if (push_buyun != null && "12".equals(push_buyun)) {//平安上行
									if (!(replyThread instanceof TFNPingAnSmsReplyPushThread)) {
										logger.info("上行切换为平安上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										TFNPingAnSmsReplyPushThread tfnPingAnSmsReplyPushThread = new TFNPingAnSmsReplyPushThread(spInfo);
										tfnPingAnSmsReplyPushThread.start();
										reply_map.put(spId, tfnPingAnSmsReplyPushThread);
									}
								}else if (push_buyun != null && "13".equals(push_buyun)) {//陆金通上行
									if (!(replyThread instanceof LuJinTongSmsReplyPushThread)) {
										logger.info("上行切换为陆金通上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread lujintongReplyPushThread = new LuJinTongSmsReplyPushThread(spInfo);
										lujintongReplyPushThread.start();
										reply_map.put(spId, lujintongReplyPushThread);
									}
								}else if (push_buyun != null && "14".equals(push_buyun)) {//中移上行
									if (!(replyThread instanceof ZhongYiSmsReplyPushThread)) {
										logger.info("上行切换为中移上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										ReplyPushThread zhongyiReplyPushThread = new ZhongYiSmsReplyPushThread(spInfo);
										zhongyiReplyPushThread.start();
										reply_map.put(spId, zhongyiReplyPushThread);
									}
								}else if (push_buyun != null && "15".equals(push_buyun)) {//网易上行
									if (!(replyThread instanceof WangYiSmsReplyPushJSONThread)) {
										logger.info("上行切换为网易上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										WangYiSmsReplyPushJSONThread wangYiSmsReplyPushJSONThread = new WangYiSmsReplyPushJSONThread(spInfo);
										wangYiSmsReplyPushJSONThread.start();
										reply_map.put(spId, wangYiSmsReplyPushJSONThread);
									}
								}else if (push_buyun != null && "16".equals(push_buyun)) {//众安上行
									if (!(replyThread instanceof ZhongAnSmsReplyPushJSONThread)) {
										logger.info("上行切换为众安上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										ZhongAnSmsReplyPushJSONThread zhongAnSmsReplyPushJSONThread = new ZhongAnSmsReplyPushJSONThread(spInfo);
										zhongAnSmsReplyPushJSONThread.start();
										reply_map.put(spId, zhongAnSmsReplyPushJSONThread);
									}
								}else if (push_buyun != null && "17".equals(push_buyun)) {//圆通上行
									if (!(replyThread instanceof YuanTongSmsReplyPushThread)) {
										logger.info("上行切换为圆通上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										YuanTongSmsReplyPushThread replyPushThread = new YuanTongSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "18".equals(push_buyun)) {//河南超信上行
									if (!(replyThread instanceof HNSmsReplyPushThread)) {
										logger.info("上行切换为河南超信上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										HNSmsReplyPushThread replyPushThread = new HNSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "19".equals(push_buyun)) {//惠众上行
									if (!(replyThread instanceof HuiZhongSmsReplyPushThread)) {
										logger.info("上行切换为惠众上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										HuiZhongSmsReplyPushThread replyPushThread = new HuiZhongSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "20".equals(push_buyun)) {//智联招聘
									if (!(replyThread instanceof ZhiLianZhaoPingSmsReplyPushThread)) {
										logger.info("切换为智联推送格式，spInfo：" + spInfo);
										replyThread.close();
										ZhiLianZhaoPingSmsReplyPushThread replyPushThread = new ZhiLianZhaoPingSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "22".equals(push_buyun)) {//信飞（json格式）
									if (!(replyThread instanceof XinFeiReplyPushJSONThread)) {
										logger.info("切换为信飞推送格式，spInfo：" + spInfo);
										replyThread.close();
										XinFeiReplyPushJSONThread replyPushThread = new XinFeiReplyPushJSONThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "23".equals(push_buyun)) {//蚂蚁金服
									if (!(replyThread instanceof AntsSmsReplyPushThread)) {
										logger.info("切换为蚂蚁金服推送格式，spInfo：" + spInfo);
										replyThread.close();
										AntsSmsReplyPushThread replyPushThread = new AntsSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "24".equals(push_buyun)) {//京东云视频短信
									if (!(replyThread instanceof JingDongYunMmsReplyPushThread)) {
										logger.info("切换为京东云视频短信推送格式，spInfo：" + spInfo);
										replyThread.close();
										JingDongYunMmsReplyPushThread replyPushThread = new JingDongYunMmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "25".equals(push_buyun)) {//港大
									if (!(replyThread instanceof GangdaSmsReplyPushThread)) {
										logger.info("切换为港大推送格式，spInfo：" + spInfo);
										replyThread.close();
										GangdaSmsReplyPushThread replyPushThread = new GangdaSmsReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "26".equals(push_buyun)) {//scrm
									if (!(replyThread instanceof SCRMReplyPushThread)) {
										logger.info("切换为scrm推送格式，spInfo：" + spInfo);
										replyThread.close();
										SCRMReplyPushThread replyPushThread = new SCRMReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "27".equals(push_buyun)) {//菜鸟
									if (!(replyThread instanceof CainiaoReplyPushThread)) {
										logger.info("切换为菜鸟推送格式，spInfo：" + spInfo);
										replyThread.close();
										CainiaoReplyPushThread replyPushThread = new CainiaoReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "28".equals(push_buyun)) {//创禾短信
									if (!(replyThread instanceof ChuangHeReplyPushThread)) {
										logger.info("切换为创禾短信推送格式，spInfo：" + spInfo);
										replyThread.close();
										ChuangHeReplyPushThread replyPushThread = new ChuangHeReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "29".equals(push_buyun)) {//瓴羊短信
									if (!(replyThread instanceof LingyangReplyPushThread)) {
										logger.info("切换为瓴羊短信推送格式，spInfo：" + spInfo);
										replyThread.close();
										LingyangReplyPushThread replyPushThread = new LingyangReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "30".equals(push_buyun)) {//瓴羊MMS_V2模板报备状态推送格式（彩信）
									if (!(replyThread instanceof LingyangMmsTemplateStatusPushThread)) {
										logger.info("切换为瓴羊mmsV2模板推送格式，spInfo：" + spInfo);
										replyThread.close();
										LingyangMmsTemplateStatusPushThread replyPushThread = new LingyangMmsTemplateStatusPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "31".equals(push_buyun)) {//微众银行
									if (!(replyThread instanceof WeiZongReplyPushJSONThread)) {
										logger.info("切换为微众银行上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										WeiZongReplyPushJSONThread replyPushThread = new WeiZongReplyPushJSONThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "32".equals(push_buyun)) {//中原消金
									if (!(replyThread instanceof ZhongYuanReplyPushJSONThread)) {
										logger.info("切换为中原消金上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										ZhongYuanReplyPushJSONThread replyPushThread = new ZhongYuanReplyPushJSONThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "33".equals(push_buyun)) {//健康短信
									if (!(replyThread instanceof JianKangReplyPushThread)) {
										logger.info("切换为健康短信上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										JianKangReplyPushThread replyPushThread = new JianKangReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "34".equals(push_buyun)) {//数禾
									if (!(replyThread instanceof ShuheReplyPushThread)) {
										logger.info("切换为数禾短信上行推送格式，spInfo：" + spInfo);
										replyThread.close();
										ShuheReplyPushThread replyPushThread = new ShuheReplyPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (push_buyun != null && "35".equals(push_buyun)) {//中国联通
									if (!(replyThread instanceof LiantongMmsTemplateStatusPushThread)) {
										logger.info("切换为中国联通模板推送格式，spInfo：" + spInfo);
										replyThread.close();
										LiantongMmsTemplateStatusPushThread replyPushThread = new LiantongMmsTemplateStatusPushThread(spInfo);
										replyPushThread.start();
										reply_map.put(spId, replyPushThread);
									}
								}else if (!(replyThread instanceof SmsReplyPushThread)) {
									logger.info("上行切换为标准推送格式，spInfo：" + spInfo);
									replyThread.close();
									ReplyPushThread smsReplyPushThread = new SmsReplyPushThread(spInfo);
									smsReplyPushThread.start();
									reply_map.put(spId, smsReplyPushThread);
								}
								// As for reports, this updates the thread read from the map at the
								// top of the branch; a replacement started above got spInfo
								// through its constructor.
								replyThread.setSp(spInfo);
							} else {
								// The reply URL is no longer valid, so the reply thread is closed
								// and dropped. The MMS reply step below keeps its own thread
								// separately.
								replyThread.close();
								reply_map.remove(spId);
							}
						} else {
							// No reply thread exists yet. One is started only for a valid http
							// reply URL; otherwise the SP is checked again next pass.
							String replyUrl = spInfo.getReplyUrl();
							if (replyUrl != null && !"".equals(replyUrl) && replyUrl.startsWith("http")) {
								String push_buyun = spInfo.getPush_buyun();
								String ztSms = spInfo.getZtSms();
								// Precedence here: code "1" comes first, then ztSms "1", then the
								// remaining codes. So push_buyun "2" with ztSms "1" starts
								// ZTSmsReplyPushThread in this branch.
								if (push_buyun != null && "1".equals(push_buyun)) {
									ReplyPushThread replyThread = new BuYunSmsReplyPushThread(spInfo);
									replyThread.start();
									reply_map.put(spId, replyThread);
								}else if (ztSms != null && "1".equals(ztSms)) {
									ReplyPushThread replyThread = new ZTSmsReplyPushThread(spInfo);
									replyThread.start();
									reply_map.put(spId, replyThread);
								}else if (push_buyun != null && "2".equals(push_buyun)) {
									ReplyPushThread replyThread = new CaixiuSmsReplyPushThread(spInfo);
									replyThread.start();
									reply_map.put(spId, replyThread);
								}else if (push_buyun != null && "3".equals(push_buyun)) {//未来无线
									ReplyPushThread replyThread = new WeilaiSmsReplyPushThread(spInfo);
									replyThread.start();
									reply_map.put(spId, replyThread);
								}else if (push_buyun != null && "4".equals(push_buyun)) {//游昆
									ReplyPushThread replyThread = new YouKunSmsReplyPushThread(spInfo);
									replyThread.start();
									reply_map.put(spId, replyThread);
								}else if (push_buyun != null && ("6".equals(push_buyun)||"21".equals(push_buyun))) {//6是彩信    21是视频
								    ReplyPushThread replyThread = new MmsTemplateStatusPushThread(spInfo);
									replyThread.start();
									reply_map.put(spId, replyThread);
								} else if (push_buyun != null && "7".equals(push_buyun)) {//默认短信推送格式json
									ReplyPushThread replyThread = new SmsReplyPushJSONThread(spInfo);
									replyThread.start();
									reply_map.put(spId, replyThread);
								}else if (push_buyun != null && "8".equals(push_buyun)) {//平安
									ReplyPushThread replyThread = new PinganSmsReplyPushThread(spInfo);
									replyThread.start();
									reply_map.put(spId, replyThread);
								}else if (push_buyun != null && "9".equals(push_buyun)) {//逻树上行
									logger.info("上行为逻树推送格式，spInfo：" + spInfo);
									ReplyPushThread luoShuReplyPushThread = new LuoShuSmsReplyPushThread(spInfo);
									luoShuReplyPushThread.start();
									reply_map.put(spId, luoShuReplyPushThread);
								}else if (push_buyun != null && "10".equals(push_buyun)) {//数据传输上行
									logger.info("上行为数据传输推送格式，spInfo：" + spInfo);
									ReplyPushThread shuJuReplyPushThread = new ShuJuSmsReplyPushThread(spInfo);
									shuJuReplyPushThread.start();
									reply_map.put(spId, shuJuReplyPushThread);
								}else if (push_buyun != null && "12".equals(push_buyun)) {//平安上行
									logger.info("上行为平安上行推送格式，spInfo：" + spInfo);
									ReplyPushThread tfnPingAnSmsReplyPushThread = new TFNPingAnSmsReplyPushThread(spInfo);
									tfnPingAnSmsReplyPushThread.start();
									reply_map.put(spId, tfnPingAnSmsReplyPushThread);
								}else if (push_buyun != null && "13".equals(push_buyun)) {//陆金通上行
									logger.info("上行为陆金通上行推送格式，spInfo：" + spInfo);
									ReplyPushThread lujintongReplyPushThread = new LuJinTongSmsReplyPushThread(spInfo);
									lujintongReplyPushThread.start();
									reply_map.put(spId, lujintongReplyPushThread);
								}else if (push_buyun != null && "14".equals(push_buyun)) {//中移上行
									logger.info("上行为中移上行推送格式，spInfo：" + spInfo);
									ReplyPushThread zhongyiReplyPushThread = new ZhongYiSmsReplyPushThread(spInfo);
									zhongyiReplyPushThread.start();
									reply_map.put(spId, zhongyiReplyPushThread);
								}else if (push_buyun != null && "15".equals(push_buyun)) {//网易上行
									logger.info("上行为网易上行推送格式，spInfo：" + spInfo);
									WangYiSmsReplyPushJSONThread wangYiSmsReplyPushJSONThread = new WangYiSmsReplyPushJSONThread(spInfo);
									wangYiSmsReplyPushJSONThread.start();
									reply_map.put(spId, wangYiSmsReplyPushJSONThread);
								}else if (push_buyun != null && "16".equals(push_buyun)) {//众安上行
									logger.info("上行为网易上行推送格式，spInfo：" + spInfo);
									ZhongAnSmsReplyPushJSONThread zhongAnSmsReplyPushJSONThread = new ZhongAnSmsReplyPushJSONThread(spInfo);
									zhongAnSmsReplyPushJSONThread.start();
									reply_map.put(spId, zhongAnSmsReplyPushJSONThread);
								}else if (push_buyun != null && "17".equals(push_buyun)) {//圆通上行
									logger.info("上行为圆通上行推送格式，spInfo：" + spInfo);
									YuanTongSmsReplyPushThread replyPushThread = new YuanTongSmsReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "18".equals(push_buyun)) {//河南超信上行
									logger.info("上行为河南超信上行推送格式，spInfo：" + spInfo);
									HNSmsReplyPushThread replyPushThread = new HNSmsReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "19".equals(push_buyun)) {//惠众上行推送
									logger.info("上行为惠众上行推送格式，spInfo：" + spInfo);
									HuiZhongSmsReplyPushThread replyPushThread = new HuiZhongSmsReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "20".equals(push_buyun)) {//智联招聘
									logger.info("切换为智联推送格式，spInfo：" + spInfo);
									ZhiLianZhaoPingSmsReplyPushThread replyPushThread = new ZhiLianZhaoPingSmsReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "22".equals(push_buyun)) {//信飞
									logger.info("切换为信飞推送格式，spInfo：" + spInfo);
									XinFeiReplyPushJSONThread replyPushThread = new XinFeiReplyPushJSONThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "23".equals(push_buyun)) {//蚂蚁金服
									logger.info("切换为蚂蚁金服推送格式，spInfo：" + spInfo);
									AntsSmsReplyPushThread replyPushThread = new AntsSmsReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "24".equals(push_buyun)) {//京东云上行推送状态
									logger.info("切换为京东云视频短信推送格式，spInfo：" + spInfo);
									JingDongYunMmsReplyPushThread replyPushThread = new JingDongYunMmsReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "25".equals(push_buyun)) {//港大
									GangdaSmsReplyPushThread replyPushThread = new GangdaSmsReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "26".equals(push_buyun)) {//scrm
									logger.info("切换为scrm推送格式，spInfo：" + spInfo);
									SCRMReplyPushThread replyPushThread = new SCRMReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "27".equals(push_buyun)) {//菜鸟
									logger.info("切换为菜鸟推送格式，spInfo：" + spInfo);
									CainiaoReplyPushThread replyPushThread = new CainiaoReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "28".equals(push_buyun)) {//创禾短信
									logger.info("切换为创禾短信推送格式，spInfo：" + spInfo);
									ChuangHeReplyPushThread replyPushThread = new ChuangHeReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "29".equals(push_buyun)) {//瓴羊短信
									logger.info("切换为瓴羊短信推送格式，spInfo：" + spInfo);
									LingyangReplyPushThread replyPushThread = new LingyangReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "30".equals(push_buyun)) {//瓴羊MMS_V2模板报备状态推送格式（彩信）
									logger.info("切换为瓴羊mmsV2模板推送格式，spInfo：" + spInfo);
									LingyangMmsTemplateStatusPushThread replyPushThread = new LingyangMmsTemplateStatusPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "31".equals(push_buyun)) {//微众银行
									logger.info("切换为微众银行上行推送格式，spInfo：" + spInfo);
									WeiZongReplyPushJSONThread replyPushThread = new WeiZongReplyPushJSONThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "32".equals(push_buyun)) {//中原消金
									logger.info("切换为中原消金上行推送格式，spInfo：" + spInfo);
									ZhongYuanReplyPushJSONThread replyPushThread = new ZhongYuanReplyPushJSONThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "33".equals(push_buyun)) {//健康短信
									logger.info("切换为健康短信上行推送格式，spInfo：" + spInfo);
									JianKangReplyPushThread replyPushThread = new JianKangReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "34".equals(push_buyun)) {//数禾
									logger.info("切换为数禾短信上行推送格式，spInfo：" + spInfo);
									ShuheReplyPushThread replyPushThread = new ShuheReplyPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else if (push_buyun != null && "35".equals(push_buyun)) {//中国联通
									logger.info("切换为中国联通模板推送格式，spInfo：" + spInfo);
									LiantongMmsTemplateStatusPushThread replyPushThread = new LiantongMmsTemplateStatusPushThread(spInfo);
									replyPushThread.start();
									reply_map.put(spId, replyPushThread);
								}else {
									ReplyPushThread replyThread = new SmsReplyPushThread(spInfo);
									replyThread.start();
									reply_map.put(spId, replyThread);
								}
							}
						}
						
						//彩信
						if (mms_reply_map.containsKey(spId)) {
							ReplyPushThread replyThread = mms_reply_map.get(spId);
							String mmsReplyUrl = spInfo.getMms_reply_url();
							// Without its own MMS reply URL the SP keeps the thread started on the
							// settings' URL, as it was started below. A blank URL closes and drops
							// the thread.
							boolean settingsUrl = StringUtils.isBlank(mmsReplyUrl);
							if (settingsUrl) {
								// defaultIfBlank takes reply_url_<spId> unless it is blank, and
								// then takes reply_url_j_<spId>. For SP id "42" the keys are
								// reply_url_42 and reply_url_j_42. If both are blank, the URL
								// stays blank and the thread is closed below.
								mmsReplyUrl = StringUtils.defaultIfBlank(SystemMessage.getString("reply_url_"+spId), SystemMessage.getString("reply_url_j_"+spId));
							}
							// The same non-blank and http test covers both the SP's own MMS URL
							// and the URL taken from SystemMessage.
							if(StringUtils.isNotBlank(mmsReplyUrl) && mmsReplyUrl.startsWith("http")) {
								
								String push_buyun = spInfo.getPush_buyun();
								// SerializationUtils.clone makes a deep copy through Java
								// serialization, so setting the reply URL on mmsSpInfo leaves
								// spInfo, which the report and reply threads use, unchanged.
								// SpInfo and its fields must be Serializable; otherwise clone
								// throws and the rest of this pass is skipped.
								SpInfo mmsSpInfo =  (SpInfo) SerializationUtils.clone(spInfo);
								mmsSpInfo.setReplyUrl(mmsReplyUrl);
								
								// Only codes 6, 21, 30, 35 and 36 pick a class here, and only on
								// the SP's own URL. Any other code keeps the existing thread
								// whatever its class, and that thread still gets the updated copy
								// below.
								if (settingsUrl) {
									// the form or JSON class chosen from the settings' key stays
								} else if (push_buyun!= null && "6".equals(push_buyun)) {//彩信
									// For MMS replies, code 6 uses SmsReplyPushThread, whereas in
									// the reply map code 6 runs MmsTemplateStatusPushThread.
									if (!(replyThread instanceof SmsReplyPushThread)) {
										logger.info("彩信上行切换普通推送格式，spInfo：" + mmsSpInfo);
										replyThread.close();
										replyThread = new SmsReplyPushThread(mmsSpInfo);
										replyThread.start();
										mms_reply_map.put(spId, replyThread);
									}
								}else if (push_buyun!= null && "21".equals(push_buyun)) {//视频
									  // Code 21 uses SmsReplyPushJSONThread for MMS replies.
									  if (!(replyThread instanceof SmsReplyPushJSONThread)) {
											logger.info("彩信上行切换JSON推送格式，spInfo：" + mmsSpInfo);
											replyThread.close();
											replyThread = new SmsReplyPushJSONThread(mmsSpInfo);
											replyThread.start();
											mms_reply_map.put(spId, replyThread);
										}
								}else if (push_buyun!= null && "30".equals(push_buyun)) {// 瓴羊mmsV2
									  if (!(replyThread instanceof LingyangMmsV2ReplyPushThread)) {
											logger.info("彩信上行切换瓴羊mmsV2推送格式，spInfo：" + mmsSpInfo);
											replyThread.close();
											replyThread = new LingyangMmsV2ReplyPushThread(mmsSpInfo);
											replyThread.start();
											mms_reply_map.put(spId, replyThread);
										}
								}else if (push_buyun!= null && "35".equals(push_buyun)) {// 中国联通
									  if (!(replyThread instanceof LiantongMmsReplyPushThread)) {
											logger.info("彩信上行切换中国联通推送格式，spInfo：" + mmsSpInfo);
											replyThread.close();
											replyThread = new LiantongMmsReplyPushThread(mmsSpInfo);
											replyThread.start();
											mms_reply_map.put(spId, replyThread);
										}
								}else if (push_buyun != null && "36".equals(push_buyun)) {//蚂蚁彩信
									if (!(replyThread instanceof AntsMmsReplyPushThread)) {
										logger.info("彩信上行切换蚂蚁彩信推送格式，spInfo：" + mmsSpInfo);
										replyThread.close();
										replyThread = new AntsMmsReplyPushThread(mmsSpInfo);
										replyThread.start();
										mms_reply_map.put(spId, replyThread);
									}
								}
								
								// Passes the updated copy to the thread read from the map before
								// the checks, so the thread carries the current MMS URL even when
								// its class is kept.
								replyThread.setSp(mmsSpInfo);
							} else {
								// Neither the SP's MMS URL nor the SystemMessage keys give an http
								// URL, so the MMS thread is closed and dropped.
								replyThread.close();
								mms_reply_map.remove(spId);
							}
						}else {
							// isjson records which SystemMessage key supplied the fallback URL: 0
							// for reply_url_<spId>, 1 for reply_url_j_<spId>. It matters only when
							// the SP has no MMS reply URL of its own.
							int isjson=0;//0是普通推送   1是JSON推送
							String reply_url_new = SystemMessage.getString("reply_url_"+spId);
							// The _j key is read only when the plain key is blank, so a plain key
							// that is set always wins and gives isjson 0.
							if(StringUtils.isBlank(reply_url_new)) {
								isjson=1;
								reply_url_new = SystemMessage.getString("reply_url_j_"+spId);
							}
							String mmsReplyUrl = spInfo.getMms_reply_url();
							// The SP's own MMS reply URL takes priority, and the SystemMessage URL
							// is used only when it is blank.
							if(StringUtils.isBlank(mmsReplyUrl)) {
								mmsReplyUrl=reply_url_new;
							}
							// Without an http URL nothing is stored, so the lookup runs again on
							// the next pass.
							if(StringUtils.isNotBlank(mmsReplyUrl) && mmsReplyUrl.startsWith("http")) {
								String push_buyun = spInfo.getPush_buyun();
								// Only codes 6, 21, 30, 35 and 36 get an MMS reply thread; any
								// other code, such as "7", never gets one, even with a valid URL.
								// The "36" test sits outside the null check but cannot fail on
								// null, since "36".equals(null) is false.
								if ((push_buyun!= null && ("6".equals(push_buyun) || "21".equals(push_buyun) || "30".equals(push_buyun) || "35".equals(push_buyun))) || "36".equals(push_buyun)) {//彩信（6是彩信  21是视频)
									//配置了彩信上行地址就用它，否则用配置项中的上行地址
									
									SpInfo mmsSpInfo =  (SpInfo) SerializationUtils.clone(spInfo);
									// In the first case the SP has its own MMS URL and the class
									// follows the code; for example, "30" gives
									// LingyangMmsV2ReplyPushThread.
									if(StringUtils.isNotBlank(spInfo.getMms_reply_url())) { //第一种情况
										mmsSpInfo.setReplyUrl(spInfo.getMms_reply_url());
										// Every code admitted above has a branch here, so in this
										// first case a thread is always started and stored.
										if ("6".equals(push_buyun)) {
											logger.info("彩信上行推送格式，spInfo：" + mmsSpInfo);
											ReplyPushThread mmsReplyThread = new SmsReplyPushThread(mmsSpInfo);
											mmsReplyThread.start();
											mms_reply_map.put(spId, mmsReplyThread);
										}else if("21".equals(push_buyun)) {
											logger.info("彩信上行JSON推送格式，spInfo：" + mmsSpInfo);
											ReplyPushThread mmsReplyThread = new SmsReplyPushJSONThread(mmsSpInfo);
											mmsReplyThread.start();
											mms_reply_map.put(spId, mmsReplyThread);
										}else if("30".equals(push_buyun)){
											logger.info("30彩信上行JSON推送格式，spInfo：" + mmsSpInfo);
											ReplyPushThread mmsReplyThread = new LingyangMmsV2ReplyPushThread(mmsSpInfo);//瓴羊的mmsV2
											mmsReplyThread.start();
											mms_reply_map.put(spId, mmsReplyThread);
										}else if("35".equals(push_buyun)){
											logger.info("中国联通彩信上行JSON推送格式，spInfo：" + mmsSpInfo);
											ReplyPushThread mmsReplyThread = new LiantongMmsReplyPushThread(mmsSpInfo);
											mmsReplyThread.start();
											mms_reply_map.put(spId, mmsReplyThread);
										}else if ("36".equals(push_buyun)) {//蚂蚁彩信
											logger.info("36彩信上行JSON推送格式，spInfo：" + mmsSpInfo);
											ReplyPushThread mmsReplyThread = new AntsMmsReplyPushThread(mmsSpInfo);
											mmsReplyThread.start();
											mms_reply_map.put(spId, mmsReplyThread);
										}
									}else if(reply_url_new!=null){   //第二种情况
										mmsSpInfo.setReplyUrl(reply_url_new);
										if(isjson==1) {
											logger.info("彩信上行JSON推送格式，spInfo：" + mmsSpInfo);
											ReplyPushThread mmsReplyThread = new SmsReplyPushJSONThread(mmsSpInfo);
											mmsReplyThread.start();
											mms_reply_map.put(spId, mmsReplyThread);
										}else {
											logger.info("彩信上行推送格式，spInfo：" + mmsSpInfo);
											ReplyPushThread mmsReplyThread = new SmsReplyPushThread(mmsSpInfo);
											mmsReplyThread.start();
											mms_reply_map.put(spId, mmsReplyThread);
										}
									}
								}
							}
						}

						// Read again for the aim step, since the earlier push_buyun variables were
						// local to their blocks.
						String push_buyun = spInfo.getPush_buyun();
						// Aim threads are created only once per SP. Codes "29" and "30" choose
						// MengzhaoAimParsePushThread, and every other code, a null one included,
						// chooses MobileYueXinParseCallbackPushThread.
						if(!aim_map.containsKey(spId)){
							if ("30".equals(push_buyun) || "29".equals(push_buyun)) {
								//瓴羊
								AimParsePushThread aimParsePushThread = new MengzhaoAimParsePushThread(spInfo);
								// A thread whose isPushReport() is false is neither started nor
								// stored, so a new instance is built and asked again on each pass
								// until it agrees.
								if (aimParsePushThread.isPushReport()){
									logger.info("aim megnzhao push thread start,sp:"+spInfo);
									aimParsePushThread.start();
									aim_map.put(spId, aimParsePushThread);
								}
							} else {
								AimParsePushThread aimParsePushThread = new MobileYueXinParseCallbackPushThread(spInfo);
								if (aimParsePushThread.isPushReport()){
									logger.info("aim push thread start,sp:"+spInfo);
									aimParsePushThread.start();
									aim_map.put(spId, aimParsePushThread);
								}
							}
						}else{
							// An existing aim thread keeps its class even if push_buyun moves
							// between "29"/"30" and other codes, and both branches apply the same
							// update.
							if ("30".equals(push_buyun) || "29".equals(push_buyun)) {//两个分支处理相同
								AimParsePushThread aimParsePushThread = aim_map.get(spId);
								if (aimParsePushThread != null) {
									// Objects.equals is null-safe, so a URL changing to or from
									// null also counts as a change. Changes to other SpInfo fields
									// alone do not reach the thread.
									if (!Objects.equals(aimParsePushThread.getSpInfo().getYuexinPushUrl(), spInfo.getYuexinPushUrl())){
										aimParsePushThread.setSpInfo(spInfo);
									}
								}
							} else {
								AimParsePushThread aimParsePushThread = aim_map.get(spId);
								if (aimParsePushThread != null) {
									if (!Objects.equals(aimParsePushThread.getSpInfo().getYuexinPushUrl(), spInfo.getYuexinPushUrl())){
										aimParsePushThread.setSpInfo(spInfo);
									}
								}
							}
						}


						// Every SP gets a ChinaUnicomMmsSignReportPushThread candidate regardless
						// of push_buyun. isPushMmsSignReport() decides whether it runs, and a
						// refused candidate is rebuilt and asked again on the next pass.
						if (!mms_sign_report_map.containsKey(spId)) {
							//中国联通彩信标准协议签名报备推送
							BaseMmsSignReportPushThread mmsSignReportPushThread = new ChinaUnicomMmsSignReportPushThread(spInfo);
							if (mmsSignReportPushThread.isPushMmsSignReport()){
								logger.info("中国联通彩信标准协议签名报备推送线程启动，sp:"+spInfo);
								mmsSignReportPushThread.start();
								mms_sign_report_map.put(spId, mmsSignReportPushThread);
							}
						} else{
							BaseMmsSignReportPushThread mmsSignReportPushThread = mms_sign_report_map.get(spId);
							if (mmsSignReportPushThread != null) {
								// Only a changed mmsSignReportPushUrl, compared null-safely, hands
								// the new SpInfo to the running thread.
								if (!Objects.equals(mmsSignReportPushThread.getSp().getMmsSignReportPushUrl(), spInfo.getMmsSignReportPushUrl())){
									mmsSignReportPushThread.setSp(spInfo);
								}
							}
						}
					}
				}
				// Cleanup closes the threads whose SP id is no longer in the settings. Removing
				// through the iterator avoids the ConcurrentModificationException that
				// report_map.remove would raise while the key set is being iterated.
				for (Iterator<String> it = report_map.keySet().iterator(); it.hasNext();) {
					String spId = it.next();
					// With a null spMap nothing is removed; with an empty but non-null map, every
					// report thread is closed and removed.
					if (spMap!=null && !spMap.containsKey(spId)) {
						ReportPushThread replyThread = report_map.get(spId);
						replyThread.close();
						it.remove();
					}
				}
				
				// Each map is cleaned separately, so an SP id missing from the settings loses its
				// threads in all five maps in one pass, unless an exception stops the pass
				// earlier.
				for (Iterator<String> it = reply_map.keySet().iterator(); it.hasNext();) {
					String spId = it.next();
					if (spMap!=null && !spMap.containsKey(spId)) {
						ReplyPushThread replyThread = reply_map.get(spId);
						replyThread.close();
						it.remove();
					}
				}
				
				for (Iterator<String> it = mms_reply_map.keySet().iterator(); it.hasNext();) {
					String spId = it.next();
					if (spMap!=null && !spMap.containsKey(spId)) {
						ReplyPushThread replyThread = mms_reply_map.get(spId);
						replyThread.close();
						it.remove();
					}
				}

				// Aim threads leave their map only here, never because a URL or the gate method
				// changed.
				for (Iterator<String> it = aim_map.keySet().iterator(); it.hasNext();) {
					String spId = it.next();
					if (spMap!=null && !spMap.containsKey(spId)) {
						AimParsePushThread aimParsePushThread = aim_map.get(spId);
						aimParsePushThread.close();
						it.remove();
					}
				}

				// Because this map is an instance field, only the sign-report threads of this
				// instance are closed here.
				for (Iterator<String> it = mms_sign_report_map.keySet().iterator(); it.hasNext();) {
					String spId = it.next();
					if (spMap!=null && !spMap.containsKey(spId)) {
						BaseMmsSignReportPushThread mmsSignReportPushThread = mms_sign_report_map.get(spId);
						mmsSignReportPushThread.close();
						it.remove();
					}
				}
				
			} catch (Exception e) {
				// Logs the failure and falls through to the sleep. A failure in one SP's step
				// therefore delays the later SPs and the cleanup loops only until the next pass.
				// Errors are not caught by this clause.
				logger.error("MainThread error:" + e.getMessage(), e);
			}
			// Polls every 30 seconds, so a config change reaches the push threads up to 30
			// seconds later. A pass that failed waits as well.
			try {
				Thread.sleep(30 * 1000L);
			} catch (InterruptedException e) {
				// Thread.sleep clears the interrupt flag when it throws, and the loop simply
				// continues, so interrupting this thread only shortens one wait and does not stop
				// it.
				logger.error("MainThread sleep error:" + e.getMessage(), e);
			}
		}
	}
}
