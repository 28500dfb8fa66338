/*
 * Stand-in for com.umeng.analytics.MobclickAgent (Umeng analytics SDK), the members the app calls.
 * Events and page calls go to the log. Online parameters are read from this machine: the value of
 * the system property "umeng.param.<key>" (e.g. -Dumeng.param.ad2018=on), "" when unset.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static final String PARAM_PREFIX = "umeng.param.";
	private static boolean sDebugMode = false;

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "onEvent " + eventId + " " + label);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		Log.i(TAG, "onEvent " + eventId + " " + map);
	}

	/** 在线参数：本机的系统属性 umeng.param.<key>，未设置时为"" */
	public static String getConfigParams(Context context, String key) {
		String value = System.getProperty(PARAM_PREFIX + key, "");
		if (sDebugMode) {
			Log.d(TAG, "getConfigParams " + key + "=" + value);
		}
		return value;
	}
}
