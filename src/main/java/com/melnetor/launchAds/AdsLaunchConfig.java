/*
 * Turns a launch-ad JSON string into an AdsLaunchInfo. The constructor only stores the text, and
 * each getLaunchInfo call parses it again into a new AdsLaunchInfo, copying whichever keys appear
 * under "adInfo".
 */
package com.melnetor.launchAds;

import android.util.Log;

import org.json.JSONObject;

public class AdsLaunchConfig {
	private String mJson = null;
	private AdsLaunchInfo launchInfo;
	
	protected AdsLaunchConfig(String json) {
		mJson = json;
	}
	
	public AdsLaunchInfo getLaunchInfo() {
		// Every call parses again and returns a fresh object; when the json is null the result is
		// null.
		this.load();
		return launchInfo;
	}
	
	private void load() {
		if(mJson == null){
			return;
		}
		try {
			// Created before parsing, so a parse error part way through leaves a partly filled
			// object with its constructor defaults, and the exception is dropped.
			launchInfo = new AdsLaunchInfo();
			JSONObject root = new JSONObject(mJson);
			// The do/while(false) runs its body exactly once.
			do{
				// Without "adInfo", every field keeps its constructor default.
				if( root.has("adInfo") ) {
					JSONObject adInfo = root.getJSONObject("adInfo");
					if(adInfo.has("img_url")){//图片地址
						launchInfo.image_url = adInfo.getString("img_url");
					}
					if(adInfo.has("click_url")){//点击后跳转的地址
						launchInfo.click_url = adInfo.getString("click_url");
					}
					if(adInfo.has("impress_notice_urls")){//曝光的监控
						launchInfo.impress_notice_urls = adInfo.getString("impress_notice_urls").toString().replace("\\/", "/");
					}
					if(adInfo.has("before_impress_notice_urls")){
						launchInfo.before_impress_notice_urls = adInfo.getString("before_impress_notice_urls").toString().replace("\\/", "/");
					}
					if(adInfo.has("ac_type")){
						// getInt throws on a non-numeric value, which silently skips every key
						// after it.
						launchInfo.ac_type = adInfo.getInt("ac_type");
						Log.e("adtrace", launchInfo.ac_type+"******");
					}
					if(adInfo.has("click_position")){
						launchInfo.click_position = adInfo.getInt("click_position");
					}
					if(adInfo.has("click_notice_urls")){//点击的监控
						launchInfo.click_notice_urls = adInfo.getString("click_notice_urls").toString().replace("\\/", "/");
					}
					if(adInfo.has("download_start_notice_urls")){
						launchInfo.download_start_notice_urls = adInfo.getString("download_start_notice_urls").toString().replace("\\/", "/");
					}
					if(adInfo.has("download_notice_urls")){
						launchInfo.download_notice_urls=adInfo.getString("download_notice_urls").toString().replace("\\/", "/");
					}
					if(adInfo.has("app_package")){
						launchInfo.app_package = adInfo.getString("app_package").toString().replace("\\/", "/");
						Log.e("adtrace", ">>>>>"+launchInfo.app_package);
					}
					if(adInfo.has("install_notice_urls")){
						launchInfo.install_notice_urls = adInfo.getString("install_notice_urls").toString().replace("\\/", "/");
					}
					if(adInfo.has("title")){
						launchInfo.title = adInfo.getString("title").toString().replace("\\/", "/");
					}
				}
			}while(false);	
			
		} catch (Exception e) {
		}
	}
}
