/*
 * Stand-in for com.qq.e.ads.banner.BannerView (GDT ad SDK), the members the app calls: a blank
 * banner 50dp high. loadAD() answers on the main looper: onADReceiv(), or onNoAD(code) when the
 * system property "gdt.noad" holds an error code.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
	private static final String NOAD_PROPERTY = "gdt.noad";
	private AbstractBannerADListener mListener = null;
	private boolean mDestroyed = false;

	public BannerView(Activity activity, ADSize adSize, String appId, String posId) {
		super(activity);
		setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
	}

	/** 刷新间隔（秒）：空白横幅不刷新 */
	public void setRefresh(int seconds) {
	}

	public void setADListener(AbstractBannerADListener listener) {
		mListener = listener;
	}

	public void loadAD() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mDestroyed) {
					return;
				}
				String noAd = System.getProperty(NOAD_PROPERTY);
				if (noAd != null) {
					mListener.onNoAD(Integer.parseInt(noAd));
				} else {
					mListener.onADReceiv();
				}
			}
		});
	}

	public void destroy() {
		mDestroyed = true;
	}
}
