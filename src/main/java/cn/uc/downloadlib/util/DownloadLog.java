/*
 * Gates Android logcat output by a global bit mask, fills messages with String.format, and tags
 * each line with the calling class's simple name, method and line number. The mask is static state
 * shared by every caller and set through setLevel. Each public log method tests its bit before
 * formatting or walking the stack, so a disabled level costs only one mask test.
 */
package cn.uc.downloadlib.util;

import android.util.Log;

public final class DownloadLog {
	private static int level = 0;

	private static boolean isLevelEnabled(int logLevel) {
		// A bit test, not a threshold: level 6 enables debug (2) and info (4) but not warn (8),
		// and level 0 turns everything off.
		return (level & logLevel) > 0;
	}

	/**
	 * 设置日志打印级别
	 * @param l 日志级别掩码，0表示不打印。2表示debug，4表示info，8表示warn，16表示error
	 */
	public static void setLevel(int l) {
		level = l;
	}

	/**
	 * debug 信息打印
	 */
	public static void debug(String format, Object... argv) {
		if(isLevelEnabled(2)) {
			String msg = format(format, argv);
			Log.d(callerTag(), msg);
		}
	}

	/**
	 * 消息打印
	 */
	public static void info(String format, Object... argv) {
		if(isLevelEnabled(4)) {
			String msg = format(format, argv);
			Log.i(callerTag(), msg);
		}
	}

	/**
	 * 警告打印
	 */
	public static void warn(String format, Object... argv) {
		if(isLevelEnabled(8)) {
			String msg = format(format, argv);
			Log.w(callerTag(), msg);
		}
	}

	public static void warnTrace(Throwable t) {
		if(isLevelEnabled(8)) {
			t.printStackTrace();
		}
	}

	/**
	 * 错误打印
	 */
	public static void error(String format, Object... argv) {
		if(isLevelEnabled(16)) {
			String msg = format(format, argv);
			Log.e(callerTag(), msg);
		}
	}

	public static void errorTrace(Throwable t) {
		if(isLevelEnabled(16)) {
			t.printStackTrace();
		}
	}

	/**
	 * A null format gives an empty message, and a format or memory failure falls back to the raw
	 * format string so the log line is still written.
	 */
	private static String format(String format, Object... argv) {
		String result;
		if(format == null) {
			result="";
		}else if(argv != null && argv.length > 0) {
			try {
				result=String.format(format, argv);
			} catch(Exception e) {
				result=format;
				e.printStackTrace();
			} catch(OutOfMemoryError oom) {
				result=format;
				oom.printStackTrace();
			}
		}else{
			result=format;
		}
		return result;
	}

	public static boolean isDebugEnabled() {
		return isLevelEnabled(2);
	}

	private static String callerTag() {
		// Index 4 depends on the exact call depth, so callerTag must be called directly from a
		// public log method or the tag names the wrong frame.
		StackTraceElement caller = Thread.currentThread().getStackTrace()[4];

		String classPath = caller.getClassName();

		return classPath.substring(classPath.lastIndexOf('.') + 1) + '.' + caller.getMethodName() + '#'
			+ caller.getLineNumber();
	}
}
