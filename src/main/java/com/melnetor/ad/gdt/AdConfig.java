/*
 * Holds the fixed GDT ad identifiers (app ID and banner and interstitial position IDs) that the ad
 * helper passes to the ad SDK.
 */
package com.melnetor.ad.gdt;

public class AdConfig {
	
	public static final String GDT_APPID = "YOUR_GDT_APP_ID";
	
	//bottombanner
	public static final String GDT_BANNERID_BOTTOM = "YOUR_GDT_BANNER_BOTTOM_ID";
	//分享入口
	public static final String GDT_BANNERID_SHARE = "YOUR_GDT_BANNER_SHARE_ID";
	public static final String GDT_InterstitialAD_SHOP = "YOUR_GDT_INTERSTITIAL_SHOP_ID";
	
	public static final String GDT_BANNERID_GALLERY = "YOUR_GDT_BANNER_GALLERY_ID";
}
