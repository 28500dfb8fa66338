/*
 * Looks up one meta-data string in this app's own manifest through PackageManager.
 */
package com.melnetor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CompatibilityUtil {

	/**
	 * 读取manifest中application的meta-data "UMENG_CHANNEL"; "" when it is not declared.
	 */
	public static String getUMengChannel(Context context) {
		String channel = "";
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// Because a default is given, getString also returns "" when the key is absent or
				// holds a value that is not a string.
				channel = info.metaData.getString("UMENG_CHANNEL", "");
			}
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown own package is only logged, and the result stays "".
			DebugUtil.logE("CompatibilityUtil", "getUMengChannel", e);
		}
		return channel;
	}
}
