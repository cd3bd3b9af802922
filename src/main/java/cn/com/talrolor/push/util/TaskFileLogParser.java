/*
 * Runs as a background thread that, once a minute, checks the length of the Redis list named after
 * the topic. While that length is below a configured limit, it pushes every line of settled
 * im_task_ files under path/topic onto the list. Each file's progress is kept in a side file under
 * processFile_path. That side file's length equals the number of lines already handled, so a
 * restart resumes after them instead of pushing them again. Once a file has been read to the end,
 * its progress file is deleted and the file is copied into a dated backup folder and removed.
 */
package cn.com.talrolor.push.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskFileLogParser extends Thread{
	private final Logger logger = LoggerFactory.getLogger(TaskFileLogParser.class);
	private long startTime;
	/**
	 * A file modified within this many seconds counts as still being written and is skipped: one
	 * last touched 60 s ago is rejected, one touched 71 s ago passes.
	 */
	private int activeSeconds=70;
	private static final String SUFFIX_PROCESS_FILE=".pro";
	/**
	 * Read once when the class loads and shared by every topic, so progress files of different
	 * topics sit in one folder and are told apart only by the source file name.
	 */
	private static String processFile_path=SystemMessage.getString("processFile_path");
	private String topic="";
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private String path = "" ;
	/**
	 * 文件过滤规则，仅目录及已停止写入的im_task_文件
	 *
	 */
	class WorkFileFilter implements FileFilter {
		/**
		 * Runs as an inner class and overwrites the outer startTime on every call. Directories
		 * pass without the age check, but processFiles only handles plain files.
		 */
		public boolean accept(File path) {
			if(path.isDirectory()) return true;
			String filename = path.getName();
			startTime = System.currentTimeMillis();

			if ((startTime - path.lastModified()) <= activeSeconds * 1000) {
				return false;
			}
			if(filename.startsWith("im_task_")){
				return true;
			}
			return false;
		}
	}

	public TaskFileLogParser(String topic ,String path){
		this.topic = topic ;
		this.path = path ;
	}

	public void run() {
		while(true) {
			try {
				long count = getMqLen();
				int report_count_limit = SystemMessage.getInteger("redis_queue_size_unlimit", 40000);
				logger.info(topic + " len count:" + count);

				// The limit is checked once per pass, so a single pass over several large files
				// can push the list well beyond it; the default limit is 40000.
				if(count < report_count_limit){
					processFiles();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(1000 * 60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理文件
	 */
	private void processFiles() {
		logger.info("start to processFiles ");
		File dir = new File(path + File.separator+topic);
		// No folder for this topic yet means there is nothing to do this round.
		if(!dir.exists())return;
		File[] files = dir.listFiles(new WorkFileFilter());
		for(int i=0; i<files.length; i++) {
			logger.info(topic+" file size to processFiles:"+files.length);
			File file = files[i];
			if(file.isFile()) {
				processFile(file);
			}
		}
		logger.info("stop to processFiles ");
	}

	private void processFile(File file) {
		BufferedReader reader=null;
		BufferedWriter writer= null;
		try {
			// An empty file is deleted without a backup copy and without a progress file.
			if(0==file.length()){
				logger.info("skip empty file("+file.getAbsolutePath()+")");
				try {
					file.delete();
				} catch (Exception e) {
					logger.warn("Failed to delete "+file.getAbsolutePath(), e);
				}
				return;
			}
			logger.info("processing "+file.getAbsolutePath());
			File processFile_dir = new File(processFile_path);
			if(!processFile_dir.exists()){
				processFile_dir.mkdirs();
			}
			String processFileName = processFile_path+File.separator+file.getName()+SUFFIX_PROCESS_FILE;
			// Number of lines already pushed in an earlier run that stopped partway, or 0 for a
			// fresh file.
			long beginPos=loadProcessFile(processFileName);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			writer= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(processFileName, true)));

			int processedLines=0;
			String line=null;
			while((line=reader.readLine()) != null) {
				processedLines++;
				if(beginPos >= processedLines){
					continue;
				}
				if(line != null && !"".equals(line)){
					logger.info(line);
					putMq(line);
				}
				// 每处理一行，进度文件追加一个字符
				writer.write(1);
				// Blank lines are not pushed but still add a character, so the progress length
				// keeps matching line numbers. Flushing per line means a crash re-pushes at most
				// the line that was in flight.
				writer.flush();
			}
			if (writer != null) {
				writer.close();
			}
			File processFile = new File(processFileName);
			processFile.delete();
			backup(file);

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public long getMqLen() throws Exception{
		return JedisUtil.llen(0,topic);
	}


	public void putMq(String line) throws Exception{
		Long len = JedisUtil.lpush(0,topic,line);
		logger.info("after lpush len:"+len);
	}

	/**读取进度文件*/
	private long loadProcessFile(String processFileName) {
		File processFile = new File(processFileName);
		if(!processFile.exists()) return 0;
		return processFile.length();
	}

	/**
	 * Copies the file to backup_path/topic/yyyyMMdd under its own name, then deletes the source
	 * only if the copy succeeded; any error is logged, not thrown.
	 */
	public void backup(File srcFile){
		try {
			String backup_path = SystemMessage.getString("backup_path");
			String today = sdf.format(new Date());
			File backup_dir = new File(backup_path+File.separator+topic,today);
			if(!backup_dir.exists()){
				backup_dir.mkdirs();
			}
			File destFile = new File(backup_dir,srcFile.getName());
			FileUtils.copyFile(srcFile, destFile);
			srcFile.delete();
		} catch (Exception e) {
			logger.warn("backup files error: ", e);
		}
	}

}
