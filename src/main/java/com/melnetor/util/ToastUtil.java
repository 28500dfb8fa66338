/*
 * Short-toast helpers show the toast at once; the int overloads take a string resource id, the
 * String overloads raw text, and duration is a Toast length constant.
 */
package com.melnetor.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void showToast(Context context, int duration, int resId) {
		Toast.makeText(context, resId, duration).show();
	}

	public static void showToast(Context context, int duration, String text) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showShortToast(Context context, int resId) {
		showToast(context, Toast.LENGTH_SHORT, resId);
	}

	public static void showShortToast(Context context, String text) {
		showToast(context, Toast.LENGTH_SHORT, text);
	}
}
