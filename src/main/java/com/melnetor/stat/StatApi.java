/*
 * Static wrappers give the app one place for its analytics calls: the Context of the lifecycle and
 * event methods passes straight through, and an event carries either one label or a map of
 * parameters.
 */
package com.melnetor.stat;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 统计接口, hands every call on to umeng's MobclickAgent.
 */
public class StatApi {

	public static void setDebugMode(boolean debug) {
		MobclickAgent.setDebugMode(debug);
	}

	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void onEvent(Context context, String eventId, String label) {
		MobclickAgent.onEvent(context, eventId, label);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> params) {
		MobclickAgent.onEvent(context, eventId, params);
	}
}
