/*
 * Process-wide logging through static state. Callers pass an object or class whose short class
 * name prefixes each message, and iLogMode decides whether error and info messages reach Logcat
 * under iTag. When initialize is given keepDebugInFile true, the same messages are also appended
 * to a file named after the package in external storage. Until initialize runs, the mode is
 * DEBUG_ALL and no file is written. The four-argument form can also install or clear the default
 * uncaught exception handler.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class LogUtilities {
	private static String iTag = "";
	private static int iLogMode = LogUtilities.DEBUG_ALL;
	private static String iLogFile;
	/**
	 * Remembers whether a handler was installed, so that a later initialize with null can remove
	 * it.
	 */
	private static boolean iDefaultUncaughtExceptionHandlerSet;
	
	public static final int DEBUG_NONE = 0;
	public static final int DEBUG_ERRORS = 1;
	public static final int DEBUG_INFO = 2;
	/**
	 * The checks use >=, so this value passes both the error check and the info check.
	 */
	public static final int DEBUG_ALL = 99; 

	public static void setTag(String tag) {
		LogUtilities.iTag = tag;
	}
	
	private static String getMinimizedClassName(String className) {
		// Keeps only the part after the last dot, so "a.b.Main" gives "Main".
		int index = className.lastIndexOf(".");
		if (index >= 0) className = className.substring(index + 1);
		return className;
	}
	
	private static void logToFile(String header, String[] body) {
		BufferedWriter writer = null;
		try {
			// The second argument opens the file for appending, so entries accumulate across calls
			// and runs.
			FileWriter fStream = new FileWriter(iLogFile, true);
			writer = new BufferedWriter(fStream);
			if (header != null) writer.write(header + "\n");
			if (body != null) for(int i=0; i<body.length; i++) writer.write(body[i] + "\n");
		} catch (Exception e) {
		} finally {
			try {
				writer.close();
			} catch (Exception e) { 
			}
		}
	}
	
	private static void logToFile(String header, Throwable throwable) {
		List<String> exceptionMessages = new ArrayList<String>();
		exceptionMessages.add(throwable.getMessage());
		// Each pass adds one throwable's frames and then moves to its cause, adding a " Caused by"
		// line with that cause's message, until getCause returns null.
		while (true) {
			StackTraceElement[] stackTrace = throwable.getStackTrace();
			if (stackTrace == null) break;
			for(int i=0; i<stackTrace.length; i++) exceptionMessages.add(String.format("  at %s.%s (%s:%d)", 
					stackTrace[i].getClassName(), stackTrace[i].getMethodName(), stackTrace[i].getFileName(), stackTrace[i].getLineNumber()));
			throwable = throwable.getCause();
			if (throwable == null) break;
			exceptionMessages.add(String.format(" Caused by %s", throwable.getMessage()));
		}
		logToFile(header, exceptionMessages.toArray(new String[exceptionMessages.size()]));
	}
	
	public static void show(Object allocator, String message, Throwable throwable) {
		if (iLogMode >= DEBUG_ERRORS) {
			String className = getMinimizedClassName(allocator.getClass().getName());
			if (message != null) Log.e(iTag, String.format("%s: %s", className, message));
			Log.e(iTag, String.format("%s: %s", className, throwable.getMessage()));
			throwable.printStackTrace();
			// The message forms the file header, and the throwable's message and stack frames
			// follow as body lines.
			if (iLogFile != null) logToFile(String.format("%s: %s", className, message), throwable);
		}
	}
	
	public static <T> void show(Class<T> allocator, String message, Throwable throwable) {
		if (iLogMode >= DEBUG_ERRORS) {
			String className = getMinimizedClassName(allocator.getName());
			if (message != null) Log.e(iTag, String.format("%s: %s", className, message));
			Log.e(iTag, String.format("%s: %s", className, throwable.getMessage()));
			throwable.printStackTrace();
			if (iLogFile != null) logToFile(String.format("%s: %s", className, message), throwable);
		}
	}
	
	public static void show(Object allocator, Throwable throwable) {
		show(allocator, null, throwable);
	}
	
	public static <T> void show(Class<T> allocator, Throwable throwable) {
		show(allocator, null, throwable);
	}
	
	public static void show(Object allocator, String message) {
		if (iLogMode >= DEBUG_INFO) {
			String string = String.format("%s: %s", getMinimizedClassName(allocator.getClass().getName()), message);
			Log.d(iTag, string);
			// Info messages go to the file as a header with no body lines.
			if (iLogFile != null) logToFile(string, (String[]) null);
		}
	}
	
	public static <T> void show(Class<T> allocator, String message) {
		if (iLogMode >= DEBUG_INFO) {
			String string = String.format("%s: %s", getMinimizedClassName(allocator.getName()), message);
			Log.d(iTag, string);
			if (iLogFile != null) logToFile(string, (String[]) null);
		}
	}
	
	public static String getLogFilename(Context context) {
		// The name is the package name plus ".log", placed in the external storage root.
		return String.format("%s/%s.log", Environment.getExternalStorageDirectory(), context.getPackageName());
	}
	
	public static boolean isShowingInfoLogs() {
		return ((iLogMode == DEBUG_ALL) || (iLogMode == DEBUG_INFO));
	}
	
	public static File getLogFile(Context context) {
		return new File(getLogFilename(context));
	}
	
	public static void initialize(Context context, int debugMode, boolean keepDebugInFile) {
		LogUtilities.iLogMode = debugMode;
		iLogFile = keepDebugInFile ? getLogFilename(context) : null;
	}
	
	public static void initialize(Context context, int debugMode, boolean keepDebugInFile, Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
		// A null handler is still applied when one was set before, so passing null removes a
		// handler installed by an earlier call.
		if ((defaultUncaughtExceptionHandler != null) ||
				(iDefaultUncaughtExceptionHandlerSet == true)) Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
		iDefaultUncaughtExceptionHandlerSet = (defaultUncaughtExceptionHandler != null);
		initialize(context, debugMode, keepDebugInFile);
	}
	
	public static boolean isLoggingToFile() {
		return (iLogFile != null);
	}
	
}
