/*
 * Stand-in for com.qq.e.ads.interstitial.AbstractInterstitialADListener (GDT ad SDK).
 */
package com.qq.e.ads.interstitial;

public abstract class AbstractInterstitialADListener {
	public abstract void onADReceive();

	public abstract void onNoAD(int errorCode);
}
