/*
 * Stand-in for com.qq.e.ads.interstitial.InterstitialAD (GDT ad SDK), the members the app calls.
 * loadAD() answers on the main looper: onADReceive(), or onNoAD(code) when the system property
 * "gdt.noad" holds an error code. show() shows nothing.
 */
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAD {
	private static final String TAG = "InterstitialAD";
	private final String mPosId;
	private AbstractInterstitialADListener mListener = null;
	private boolean mDestroyed = false;

	public InterstitialAD(Activity activity, String appId, String posId) {
		mPosId = posId;
	}

	public void setADListener(AbstractInterstitialADListener listener) {
		mListener = listener;
	}

	public void loadAD() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mDestroyed) {
					return;
				}
				String noAd = System.getProperty("gdt.noad");
				if (noAd != null) {
					mListener.onNoAD(Integer.parseInt(noAd));
				} else {
					mListener.onADReceive();
				}
			}
		});
	}

	public void show() {
		Log.i(TAG, "show " + mPosId);
	}

	public void destory() {
		mDestroyed = true;
	}
}
