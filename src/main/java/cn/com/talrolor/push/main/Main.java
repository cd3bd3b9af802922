/*
 * Boots the push service: configures the database, starts MainThread, loads the number-to-region
 * data, then starts PingAnThread, PinganStatusCodePushThead and TaskFileLogParser and constructs
 * PinganYaceRedisMqConsumer. The last two take their topic and path from SystemMessage. Finally it
 * registers PingAnJob with the default Quartz scheduler to fire daily at 00:00 and starts the
 * scheduler.
 */
package cn.com.talrolor.push.main;

import cn.com.talrolor.push.pingan.PingAnJob;
import cn.com.talrolor.push.pingan.PingAnThread;
import cn.com.talrolor.push.pingan.PinganStatusCodePushThead;
import cn.com.talrolor.push.pingan.yace.PinganYaceRedisMqConsumer;
import cn.com.talrolor.push.util.DbUtil;
import cn.com.talrolor.push.util.MdnProvinceUtil;
import cn.com.talrolor.push.util.SystemMessage;
import cn.com.talrolor.push.util.TaskFileLogParser;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {	
	static Logger logger = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) throws SchedulerException {
		// Runs before any of the threads below is started.
		DbUtil.configure();
		MainThread mainThread = new MainThread();
		mainThread.start();
		MdnProvinceUtil.init();
		new PingAnThread().start();
		new PinganStatusCodePushThead().start();
		new PinganYaceRedisMqConsumer(SystemMessage.getString("pingan_yace_topic"));
		new TaskFileLogParser(SystemMessage.getString("task_file_log_topic"), SystemMessage.getString("task_file_log_path")).start();
		// 平安通道池0点批量推送
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		// The cron trigger uses the scheduler's default time zone, so "midnight" follows the JVM
		// clock.
		scheduler.scheduleJob(JobBuilder.newJob(PingAnJob.class).build(),
				TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(0, 0)).build());
		scheduler.start();
	}

}
