package com.melnetor.util;

import android.content.Context;

import com.melnetor.filtercollage.AppConfig;

public class ManifestUtil {

	/**
	 * The manifest's versionName. AppConfig already reads it from PackageManager (with the
	 * application context that MainApplication sets), so this hands on to it.
	 */
	public static String getVersionName(Context context) {
		return AppConfig.getInstance().getVersionName();
	}
}
