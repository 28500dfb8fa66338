/*
 * Stand-in for com.edmodo.cropper.util.UiUtils (the cropper library as the app used it), the member
 * the app calls. The message shown is the app's string "common_network_error", found by name.
 */
package com.edmodo.cropper.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UiUtils {
	/** 有网络连接时返回 true；否则提示网络错误并返回 false */
	public static boolean checkNetworkShowAlert(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		int message = context.getResources().getIdentifier("common_network_error", "string", context.getPackageName());
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		return false;
	}
}
