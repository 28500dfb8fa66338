/*
 * Plain holder for an ad download reply: result, download address, click id.
 */
package com.melnetor.launchAds;

public class AdsDownloadInfo {
	
	public String ret;
	public String dstlink;//下载的地址
	public String clickid;
	
	
	public AdsDownloadInfo(){

	}
	
}
