/*
 * Callbacks for a finished download and an installed package, each given the caller's tag.
 */
package com.melnetor.launchAds.download;

public interface IApkListener {

	public void onDownloadCompleted(String localPath, Object callbackParams);

	public void onInstalledCompleted(String packetName, Object callbackParams);

}
