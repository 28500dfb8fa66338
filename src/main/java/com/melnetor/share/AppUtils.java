package com.melnetor.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.R;
import com.melnetor.util.ToastUtil;

public class AppUtils {
	/** 爱自拍 */
	public static final String PackageNameAizipai = "com.melnetor.aizipai";
	private static final String PackageNameUCamera = "com.melnetor.ucamera";

	/** One check with com.melnetor.util.Util.isAppInstalled. */
	public static boolean isAppInstalled(String packageName, Context context) {
		return com.melnetor.util.Util.isAppInstalled(packageName, context);
	}

	/**
	 * Starts the installed app's launcher activity in a new task.
	 */
	public static void launchAizipai() {
		Context context = AppConfig.getInstance().appContext;
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(PackageNameAizipai);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Opens the UCamera page of the app market, or says that no market app is installed.
	 */
	public static void downloadUCamera(Activity activity) {
		try {
			Uri uri = Uri.parse("market://details?id=" + PackageNameUCamera);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			ToastUtil.showShortToast(activity, R.string.text_not_installed_market_app);
		}
	}
}
