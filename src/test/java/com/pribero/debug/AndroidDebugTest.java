/*
 * Checks that a crash uploads one report to a local FTP server and ends the process with status 1.
 * The report file is named with the CRC32 of its crash section, then "_", then the user ID or an
 * R-number. Both the explicit DebugTest call and an uncaught exception on another thread are
 * covered.
 */
package com.pribero.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.TestDevice;
import com.unity3d.player.UnityPlayerActivity;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class AndroidDebugTest {
	@Rule
	public TemporaryFolder ftpHome = new TemporaryFolder();

	private FtpServer ftp;
	private UnityPlayerActivity unity;
	/**
	 * Saved in setUp and restored in tearDown, so a handler set during one test does not carry
	 * into the next.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	private AtomicInteger exitStatus;
	private final AndroidDebug debug = new AndroidDebug();

	@Before
	public void setUp() throws Exception {
		ftp = TestDevice.startFtpServer(ftpHome.getRoot());
		unity = TestDevice.startUnity();
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		exitStatus = TestDevice.catchExit();
	}

	@After
	@SuppressWarnings("removal")
	public void tearDown() {
		System.setSecurityManager(null);
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		ftp.stop();
	}

	/**
	 * The log file is written before its path is set, so the report can include "level 3 started".
	 */
	private void initialize(String userId) throws Exception {
		File log = new File(unity.getFilesDir(), "game.log");
		Files.write(log.toPath(), "level 3 started".getBytes(StandardCharsets.UTF_8));
		debug.Initialize();
		debug.SetLogFilePath(log.getAbsolutePath());
		if (userId != null)
			debug.SetUserID(userId);
	}

	/** The one report on the server, checked against its name. */
	private String uploadedReport(String userPattern) throws Exception {
		// The crash section is the text before the game log. For example, a crash section whose
		// CRC32 is N uploaded for "player7" must be named "N_player7.txt".
		assertEquals(1, exitStatus.get());
		File[] reports = new File(ftpHome.getRoot(), "report/1.2.0").listFiles();
		assertEquals(1, reports.length);
		String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
		String crashInfo = report.substring(0, report.indexOf("\r\n<Game Log>\r\nlevel 3 started"));
		CRC32 crc = new CRC32();
		crc.update(crashInfo.getBytes());
		assertTrue(reports[0].getName(), reports[0].getName().matches(crc.getValue() + "_" + userPattern + "\\.txt"));
		return crashInfo;
	}

	@Test
	public void debugTestUploadsTheReportAndEnds() throws Exception {
		initialize("player7");
		try {
			// catchExit turns the exit into SecurityException, which is caught here so the upload
			// can be checked.
			debug.DebugTest();
		} catch (SecurityException ended) {
		}
		String crashInfo = uploadedReport("player7");
		assertTrue(crashInfo.startsWith("<Crash Info>\r\n(Test:) abcd\r\n012()\r\n"));
		assertTrue(crashInfo.contains("performLaunchActivity(ActivityThread.java:)\r\n"));
	}

	@Test
	public void uncaughtExceptionUploadsTheReportAndEnds() throws Exception {
		// No user ID is set, so the name must match "R", an optional minus sign, and digits.
		initialize(null);
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom", new ArithmeticException("cause"));
		});
		crashing.start();
		crashing.join();
		try {
			// Runs the crash handling posted to the main looper. The exit it triggers surfaces as
			// a RuntimeException.
			ShadowLooper.idleMainLooper();
		} catch (RuntimeException ended) {
		}
		String crashInfo = uploadedReport("R-?\\d+");
		assertTrue(crashInfo.startsWith("<Crash Info>\r\njava.lang.IllegalStateException: boom\r\n"));
		assertTrue(crashInfo.contains(" Caused by :    java.lang.ArithmeticException: cause\r\n"));
		// Stack frames show the file name and a colon with nothing after it.
		assertTrue(crashInfo.matches("(?s).*\\(AndroidDebugTest\\.java:\\).*"));
	}
}
