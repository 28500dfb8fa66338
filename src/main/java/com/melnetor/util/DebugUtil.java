package com.melnetor.util;

import android.util.Log;

import com.melnetor.filtercollage.BuildConfig;

import java.util.HashMap;

/**
 * 调试输出: 断言, 日志, 耗时统计
 */
public class DebugUtil {
	private static final String TAG = "DebugUtil";
	private static final HashMap<String, Long> sStartTimes = new HashMap<String, Long>();

	/**
	 * A failed assertion is always logged with its stack; only a debug build throws.
	 */
	public static void ASSERT(boolean condition) {
		if (!condition) {
			Log.e(TAG, "ASSERT failed", new Throwable());
			if (BuildConfig.DEBUG) {
				throw new AssertionError("ASSERT failed");
			}
		}
	}

	/**
	 * msg is a format string only when args are given, so a plain message may contain '%'.
	 */
	public static void logE(String tag, String msg, Object... args) {
		Log.e(tag, args.length == 0 ? msg : String.format(msg, args));
	}

	public static void logE(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void logV(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void startLogTime(String name) {
		synchronized (sStartTimes) {
			sStartTimes.put(name, System.currentTimeMillis());
		}
	}

	/**
	 * Logs the milliseconds since startLogTime(name); nothing is logged without a start.
	 */
	public static void stopLogTime(String name) {
		Long start;
		synchronized (sStartTimes) {
			start = sStartTimes.remove(name);
		}
		if (start != null) {
			Log.d(TAG, name + " cost " + (System.currentTimeMillis() - start) + "ms");
		}
	}
}
