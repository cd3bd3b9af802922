/*
 * Base thread for the report push loops, holding the volatile stop flag that close sets and the
 * run loops poll, plus helpers that tally a batch's result codes for logging.
 */
package cn.com.talrolor.push.report;

import cn.com.talrolor.push.bo.ReportBO;
import cn.com.talrolor.push.bo.SpInfo;

import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportPushThread extends Thread{

	private static Logger logger = LoggerFactory.getLogger(ReportPushThread.class);
	protected SpInfo sp;

	protected volatile boolean stop = false;
	
	
	/**
	 * RESULT 0 counts as succ and any other value, null included, as fail; RESULTs 0, 0, 5 give
	 * {succ=2, fail=1}. A null or empty list gives both keys as 0, but a non-empty list only has
	 * keys for kinds that occur.
	 */
	protected Map<String,Long> getStutas(List<DBObject> reports){
		return reports==null||reports.size()==0?new HashMap<String,Long>(){{put("fail", 0l);put("succ",0l);}}:
					reports.stream().map(t->String.valueOf(t.get("RESULT")))
						.collect(Collectors.groupingBy(t->(("0").equals(t)?"succ":"fail"),Collectors.counting()));
	}

	/**
	 * Same tally over ReportBO.getResult.
	 */
	protected Map<String,Long> getReportStutas(List<ReportBO> reports){
		return reports==null||reports.size()==0?new HashMap<String,Long>(){{put("fail", 0l);put("succ",0l);}}:
					reports.stream().map(t->String.valueOf(t.getResult()))
						.collect(Collectors.groupingBy(t->(("0").equals(t)?"succ":"fail"),Collectors.counting()));
	}

	
	public void close() {
		stop = true;
	}
	
	public boolean isPushReport() {
		return sp.getReportUrl()!=null&&!"".equals(sp.getReportUrl());
	}

	public SpInfo getSp() {
		return sp;
	}

	public void setSp(SpInfo sp) {
		this.sp = sp;
	}
	
}
