/*
 * Installs itself as the default uncaught-exception handler and remembers the one it replaced. On
 * a crash it writes a timestamped file holding the thread name and stack trace, then passes the
 * exception to the handler it replaced. stopService puts that handler back.
 */
package com.torsaza.manager;

import android.content.Context;

import com.torsaza.Global;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * While started, an uncaught exception is written to a text file under the app's folder on the
 * card and then handed on to the handler that was there before.
 */
public class AndroidExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Crash reports are written to this folder.
	 */
	public static final String CRASH_FOLDER = Global.APP_DATA_TEMP_DIR + "/Crash";
	/**
	 * Non-null only while this handler is installed.
	 */
	private static AndroidExceptionHandler _instance = null;
	private final Thread.UncaughtExceptionHandler previous;

	private AndroidExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	public static synchronized void startService(Context context) {
		// A second start does nothing, so the remembered handler is never this one. The context is
		// not used.
		if (_instance == null) {
			_instance = new AndroidExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(_instance);
		}
	}

	public static synchronized void stopService() {
		if (_instance != null) {
			Thread.setDefaultUncaughtExceptionHandler(_instance.previous);
			_instance = null;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The millisecond timestamp keeps crashes in the same second in separate files.
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		File folder = new File(CRASH_FOLDER);
		// The mkdirs result is ignored; a failed write below is only printed.
		folder.mkdirs();
		try {
			PrintWriter out = new PrintWriter(new FileWriter(new File(folder, "crash-" + time + ".txt")));
			out.println("thread: " + thread.getName());
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Handing on afterwards means whatever handler was installed before still runs.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
