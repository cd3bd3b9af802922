/*
 * Appends text records as UTF-8 lines to files named prefix + current time in the date pattern +
 * suffix, so a new file starts whenever the formatted time changes. The file name is worked out
 * again on every write, and writes on one instance run one at a time.
 */
package cn.com.talrolor.push.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends records, one a line, to destDir/prefix + date + suffix, so that a new file begins with
 * each interval of the date pattern.
 */
public class FileIntervalWriter {

	private static final Logger logger = LoggerFactory.getLogger(FileIntervalWriter.class);

	/**
	 * Not final, so setDestDir can send later writes to another directory; files already written
	 * stay where they are.
	 */
	private String destDir;
	private final String prefix;
	private final String suffix;
	private final FastDateFormat format;

	public FileIntervalWriter(String destDir, String prefix) {
		// Defaults to .txt and an hourly pattern, so prefix reply_ gives names of reply_, ten
		// digits of year, month, day and hour, then .txt, which means one file per hour.
		this(destDir, prefix, ".txt", "yyyyMMddHH");
	}

	public FileIntervalWriter(String destDir, String prefix, String suffix, String datePattern) {
		this.destDir = destDir;
		this.prefix = prefix;
		this.suffix = suffix;
		this.format = FastDateFormat.getInstance(datePattern);
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	public synchronized void writeRecord(String record) {
		File dir = new File(destDir);
		// The mkdirs result is ignored; if the directory can't be made, opening the file fails and
		// is logged below.
		dir.mkdirs();
		File file = new File(dir, prefix + format.format(System.currentTimeMillis()) + suffix);
		// Opened in append mode and closed after each record, so no file handle is held between
		// writes.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			writer.write(record + System.lineSeparator());
		} catch (Exception e) {
			// The record is lost on failure; callers get no exception.
			logger.error("writeRecord " + file + " error", e);
		}
	}
}
