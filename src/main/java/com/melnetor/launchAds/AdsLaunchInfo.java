/*
 * Plain data holder for one launch ad, filled by AdsLaunchConfig. The constructor sets ac_type and
 * click_position to -1 and click_url to "", so keys missing from the JSON leave known values.
 */
package com.melnetor.launchAds;

public class AdsLaunchInfo {
	public String image_url;
	public String click_url;
	public String impress_notice_urls;//曝光的监控
	public String before_impress_notice_urls;
	public String app_package;//包名
	public int ac_type;
	public int down_x;//点击坐标
	public int down_y;
	public int up_x;
	public int up_y;
	public int click_position;//点击
	public String click_notice_urls;//点击的监控
	public String download_start_notice_urls;
	public String download_notice_urls;//下载的监控
	public String install_notice_urls;
	public String title;
	
	
	public AdsLaunchInfo() {
		ac_type = -1;
		click_url = "";
		click_position =-1;
	}
	
}
