/*
 * Creates, shows and tears down GDT banner and interstitial ads for an activity. A banner is built
 * with the app ID from AdConfig. It is only inserted into its container once the SDK reports an
 * ad. An interstitial is loaded and shown as soon as it arrives. Meanwhile one static loading
 * toast, shared across calls, stays on screen until the ad arrives or fails. The destory overloads
 * release whatever ads the caller still holds.
 */
package com.melnetor.ad.gdt;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melnetor.filtercollage.R;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;

public class AdUtils {
	
	public static final String TAG = "filtercollageAd";
	
	
	
	/**
	 * Requires the activity's layout to contain a FrameLayout with id ad_container, or the cast
	 * fails; returns the banner so the caller can later pass it to destory.
	 */
	public static BannerView loadBannerAds(Activity activity,String adkey){
		FrameLayout adContainer = (FrameLayout) activity.findViewById(R.id.ad_container);
		BannerView bannerView =  loadBanner(activity, ADSize.BANNER,  AdConfig.GDT_APPID,adkey, adContainer);
		// Starting the load is what later triggers the listener set in loadBanner, which adds the
		// view to the container.
		bannerView.loadAD();
		return bannerView;
	}

	public static InterstitialAD loadInterstitialAD(InterstitialAD lastAd,Activity activity,String PosID){
		return loadInterstitialAD(lastAd, activity,  AdConfig.GDT_APPID,PosID);
	}
	
	/**
	 * The banner is not added here; it appears only when onADReceiv runs, so an ad that never
	 * arrives leaves the container empty.
	 */
	public static BannerView loadBanner(final Activity activity, ADSize adSize, String APPID,
			String PosID, final ViewGroup container) {
		// Clears any earlier banner first, so repeated calls on the same container show at most
		// one banner.
		container.removeAllViews();
		final BannerView bannerView = loadGdtBanner(activity, adSize, APPID, PosID);
		bannerView.setADListener(new AbstractBannerADListener() {

			@Override
			public void onNoAD(int eCode) {
				Log.e(TAG, "BannerNoAD\u951b\u5b94Code=" + eCode);
			}

			@Override
			public void onADReceiv() {
				Log.e(TAG, "\u9a9e\u57ae\u61a1\u9354\u72ba\u6d47\u93b4\u612c\u59db\u9365\u70b6\u769f\u951b\u5c83\u3003\u7ec0\u54c4\u7b8d\u935b\u5a44\u6d49\u934f\u5d07\u6b91\u74a7\u52ec\u7c2e\u5bb8\u832c\u7ca1\u9354\u72ba\u6d47\u7039\u5c7e\u762f\u951b\u5b6feady To Show");
				try {
					// Only FrameLayout and RelativeLayout containers are handled; any other
					// ViewGroup type never receives the banner.
					if (container instanceof FrameLayout) {
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						container.addView(bannerView,
								layoutParams);
					} else if (container instanceof RelativeLayout) {
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						// In a RelativeLayout the banner is pinned to the bottom edge.
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						container.addView(bannerView,
								layoutParams);
					}
				} catch (Exception e) {
				}

			}

			@Override
			public void onADClicked() {
				super.onADClicked();
			}

		});
		return bannerView;
	}

	/**
	 * 加载广点通Banner
	 */
	public static BannerView loadGdtBanner(Activity activity, ADSize adSize,
			String APPID, String PosID) {
		BannerView bannerView = new BannerView(activity, adSize, APPID, PosID);
		// Sets the SDK's automatic refresh interval for this banner to 30.
		bannerView.setRefresh(30);
		return bannerView;
	}
	public static Toast mLoadingToast = null;
	  /**
     * 插屏广告加载
     */
    private static InterstitialAD loadInterstitialAD(InterstitialAD lastAd,Activity activity, String APPID, String PosID) {
    	InterstitialAD iad = null;
    	if(lastAd==null){
			iad = new InterstitialAD(activity, APPID, PosID);
		}else{
			iad = lastAd;
		}
    	// A final copy is needed so the anonymous listener can call show() on the same instance.
    	final InterstitialAD iad2=iad;
		iad.setADListener(new AbstractInterstitialADListener() {

			@Override
			public void onADReceive() {
				// Both callbacks cancel and clear the shared toast, so the next load can show a
				// fresh one.
				if (mLoadingToast != null) {
					mLoadingToast.cancel();
					mLoadingToast = null;
				}
				iad2.show();
			}

			@Override
			public void onNoAD(int eCode) {
					Log.e(TAG, "LoadInterstitialAd Fail:" + eCode);
				if (mLoadingToast != null) {
					mLoadingToast.cancel();
					mLoadingToast = null;
				}
			}
		});
		iad.loadAD();
		// Because the field is static, a toast that is still pending from an earlier call
		// suppresses a new one.
		if (mLoadingToast == null) {
			mLoadingToast = new Toast(activity);
			
			View toastView = LayoutInflater.from(activity).inflate(R.layout.layout_interestad_toast, null);
			 LinearLayout llroot=(LinearLayout) toastView.findViewById(R.id.ll_root);
			 LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) llroot.getLayoutParams();
			 // Each side margin is a quarter of the display width, so the toast content spans the
			 // middle half; for example, 1080 px gives 270 px per side and 540 px of content.
			 params.leftMargin=params.rightMargin=activity.getWindowManager().getDefaultDisplay().getWidth()/4;
			 llroot.setLayoutParams(params);
			mLoadingToast.setDuration(Toast.LENGTH_LONG);
			mLoadingToast.setView(toastView);
			mLoadingToast.setGravity(Gravity.CENTER, 0, 0);
			mLoadingToast.show();
		}
        return iad;
	}
	
	/**
	 * Null entries are skipped. Because the try wraps the whole loop, an exception from one banner
	 * stops the loop for the ones after it.
	 */
	public static void destory(BannerView... bannerViewArray) {
		if (bannerViewArray != null && bannerViewArray.length != 0) {
			try {
				for (BannerView bannerView : bannerViewArray) {
					if (bannerView != null) {
						bannerView.destroy();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Uses the same null-skipping loop as the banner overload, with the same single try around the
	 * loop.
	 */
	public static void destory(InterstitialAD... interstitialADArray) {
		if (interstitialADArray != null && interstitialADArray.length != 0) {
			try {
				for (InterstitialAD interstitialAD : interstitialADArray) {
					if (interstitialAD != null) {
						interstitialAD.destory();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
