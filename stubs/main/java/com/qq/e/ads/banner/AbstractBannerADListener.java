/*
 * Stand-in for com.qq.e.ads.banner.AbstractBannerADListener (GDT ad SDK).
 */
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
	public abstract void onNoAD(int errorCode);

	public abstract void onADReceiv();

	public void onADClicked() {
	}
}
