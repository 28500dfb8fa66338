package com.melnetor.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.melnetor.filtercollage.setting.SettingActivity;

public class Util {

	/**
	 * Shows a progress dialog, runs job on a new thread and, once the job ends (also by an
	 * exception), dismisses the dialog through handler's thread.
	 */
	public static void startBackgroundJob(Activity activity, String title, String message,
			final Runnable job, final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		new Thread(new Runnable() {
			public void run() {
				try {
					job.run();
				} finally {
					handler.post(new Runnable() {
						public void run() {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 网络检查, the body stands in SettingActivity.isNetworkAvailable.
	 */
	public static boolean isNetworkAvailable(Context context) {
		return SettingActivity.isNetworkAvailable(context);
	}

	/**
	 * True when PackageManager knows packageName.
	 */
	public static boolean isAppInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A translation in fractions of the view's own size, e.g. fromY 1.0 to toY 0 slides in from
	 * one height below.
	 */
	public static Animation createRelativeTranslateAnim(float fromX, float toX, float fromY, float toY,
			long duration) {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
				Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		anim.setDuration(duration);
		return anim;
	}
}
