package cn.com.talrolor.push.main;

import cn.com.talrolor.push.util.DbUtil;
import cn.com.talrolor.push.util.MdnProvinceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {	
	static Logger logger = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) {
		// The database is configured before the thread starts. Province data is initialised only
		// afterwards.
		DbUtil.configure();
		MainThread mainThread = new MainThread();
		mainThread.start();
		MdnProvinceUtil.init();
	}

}
