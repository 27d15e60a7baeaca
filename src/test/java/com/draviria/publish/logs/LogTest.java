/*
 * Exercises the SDK's own Log wrapper: level filtering of both printed output and the log file,
 * the file's wrap-around once it reaches its size limit, and file logging that still works after
 * being disabled and enabled again. File writes finish after the call returns, so awaitFile polls
 * the file for up to 15 seconds.
 */
package com.draviria.publish.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs under Robolectric, so printed lines land in ShadowLog, where printed() reads them under tag
 * "T".
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

	private static String file(File log) throws Exception {
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	private static List<String> printed() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) lines.add(item.msg);
		return lines;
	}

	private static void awaitFile(File log, String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!file(log).contains(text)) {
			assertTrue("no " + text + " in the log file", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void levelsFilterWhatIsPrintedAndWrittenTheFileWrapsAtItsSizeAndFileLoggingRestarts() throws Exception {
		File log = File.createTempFile("sdk", ".log");
		Log.enableFileLogging(log.getPath());
		// At LOG_LVL2 info passes and debug does not; at LOG_LVL3 below, error passes and warning
		// does not.
		Log.setLogLevel(LOG_LEVEL.LOG_LVL2);
		Log.d("T", "debug-hidden");
		Log.i("T", "info-shown");
		Log.setLogLevel(LOG_LEVEL.LOG_LVL3);
		Log.w("T", "warning-hidden");
		Log.e("T", "error-shown");
		awaitFile(log, "error-shown");
		// Each line is time,tag,message; both orders of the two lines are accepted.
		assertTrue(file(log).matches("(?s)\\d+,T,info-shown\n\\d+,T,error-shown\n|\\d+,T,error-shown\n\\d+,T,info-shown\n"));
		assertEquals(2, printed().size());
		assertFalse(printed().contains("debug-hidden") || printed().contains("warning-hidden"));

		// With a size of 1, forty lines fill the file to at least 1024 bytes.
		Log.setLogFileSize(1);
		for (int i = 0; i < 40; i++) Log.e("T", "filler-" + i);
		awaitFile(log, "filler-39");
		long full = log.length();
		assertTrue(full >= 1024);
		Log.e("T", "after-wrap");
		awaitFile(log, "after-wrap");
		Log.e("T", "next-after-wrap");
		awaitFile(log, "next-after-wrap");
		// After the wrap, writing starts again at the file's head and overwrites in place, so the
		// length stays the same.
		assertTrue(file(log).matches("(?s)\\d+,T,after-wrap\n\\d+,T,next-after-wrap\n.*"));
		assertEquals(full, log.length());

		// Disabling and enabling repeatedly must still leave a working writer.
		for (int i = 0; i < 3; i++) {
			Log.disableFileLogging();
			Log.enableFileLogging(log.getPath());
		}
		Log.e("T", "after-restarts");
		awaitFile(log, "after-restarts");
		Log.disableFileLogging();
	}
}
