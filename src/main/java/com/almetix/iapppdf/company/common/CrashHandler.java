package com.almetix.iapppdf.company.common;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the uncaught exception to a file in the log directory, then hands it on
 * to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private String logDir;
	private String fileNamePrefix;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * The log file is logDir + fileNamePrefix + "crash_" + yyyyMMddkkmmss + ".log".
	 */
	public void init(Context context, String logDir, String fileNamePrefix) {
		this.logDir = logDir;
		this.fileNamePrefix = fileNamePrefix;
		// When already installed this is skipped, so a second init can't make this handler its own
		// successor and recurse on every crash.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// init must have run first, because logDir and fileNamePrefix are only set there.
		File file = new File(logDir, fileNamePrefix + "crash_"
				+ DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()) + ".log");
		// Creates the log directory if it is missing.
		file.getParentFile().mkdirs();
		try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
			writer.println("Thread: " + thread.getName());
			ex.printStackTrace(writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even when writing the log failed, so the handler installed before still gets the
		// crash.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
