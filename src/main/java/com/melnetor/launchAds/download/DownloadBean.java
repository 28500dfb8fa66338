/*
 * Plain record linking a download id, its target file path and the caller's tag.
 */
package com.melnetor.launchAds.download;

public class DownloadBean {

	public long mId;
	public String mLocalPath;
	public Object mTag;

}
