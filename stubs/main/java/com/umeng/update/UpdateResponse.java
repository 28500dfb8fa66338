/*
 * Stand-in for com.umeng.update.UpdateResponse (Umeng update SDK): the update data that
 * UmengUpdateAgent read from this machine.
 */
package com.umeng.update;

public class UpdateResponse {
	/** the served versionCode is higher than the installed one */
	public boolean hasUpdate;
	public String version;
	public String updateLog;
	/** http(s) address of the new apk, handed to DownloadManager */
	public String path;
}
