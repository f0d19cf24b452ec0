package com.selvalix.unityadapt;

import android.content.Context;
import android.util.Log;

/**
 * Default handler of uncaught exceptions: shows the exception's text as a toast, then hands the
 * exception on to the handler that was there before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	/**
	 * Text of the last uncaught exception, read by CrashToastThread.
	 */
	static String exceptionInfo = "";

	Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// Installed once; a second init only takes the new context.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		exceptionInfo = ex.toString();
		Log.e("CrashHandler", "uncaughtException", ex);
		new CrashToastThread(this).start();
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
