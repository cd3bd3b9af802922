/*
 * Writes an SP settings file under the configured sync_file_path and checks that
 * SpInfoDAO.getPushSpInfo keys one SpInfo by the id before each ';'. The four comma-separated
 * fields after it are read as report URL, reply URL, thread size and push type.
 */
package cn.com.talrolor.push.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.push.bo.SpInfo;
import cn.com.talrolor.push.util.SystemMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class SpInfoDAOTest {

	@Test
	public void pushSpInfoFileGivesOneSpPerWellFormedLine() throws Exception {
		File file = new File(SystemMessage.getString("sync_file_path") + "/push_spinfo/spinfo_file");
		// mkdirs lets the write succeed when the push_spinfo directory does not exist yet.
		file.getParentFile().mkdirs();
		// Of the four lines, id 8 has only three fields and one line is blank, so only ids 7 and 9
		// are expected in the map.
		Files.write(file.toPath(), "7;http://r,http://p,3,json\n8;only,three,fields\n\n9;http://r9,http://p9,1,form\n".getBytes(StandardCharsets.UTF_8));
		Map<String, SpInfo> map = SpInfoDAO.getPushSpInfo();
		assertEquals(2, map.size());
		SpInfo sp = map.get("7");
		assertEquals("http://r", sp.getReportUrl());
		assertEquals("http://p", sp.getReplyUrl());
		assertEquals(3, sp.getThreadSize());
		assertEquals("json", sp.getPushType());
		assertEquals("http://p9", map.get("9").getReplyUrl());
		assertEquals("form", map.get("9").getPushType());
		// The file is removed and the removal asserted, so a later run does not read this content.
		assertTrue(file.delete());
	}
}
