/*
 * Handles package-added broadcasts by scanning every file in the apks cache folder and parsing
 * each one as an APK. A file whose package name equals the added package is treated as installed:
 * the install is reported through the listener and a toast is shown. The other registered package
 * actions are only logged.
 */
package com.melnetor.launchAds.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.melnetor.launchAds.download.ApkDownloader;
import com.melnetor.launchAds.download.DownloadBean;
import com.melnetor.launchAds.download.IApkListener;

import java.io.File;
import java.util.Iterator;

public class InstalledReceiver extends BroadcastReceiver {

	private IApkListener mApkListener;

	public InstalledReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("install", "install apk:"+intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// The data string has the form package:<name>, hence the prefix added to packageName
			// below.
			String packageNameData = intent.getDataString();
			
			PackageManager packageManager = context.getPackageManager();
			File apkdir = ApkDownloader.getDiskCacheDir(context, "apks");
			File[] listFiles = apkdir.listFiles();
			if (listFiles == null) {
				return;
			}

			for (int i = 0; i < listFiles.length; i++) {
				File apkFile = listFiles[i];

				PackageInfo packageInfo = packageManager
						.getPackageArchiveInfo(apkFile.getAbsolutePath(),
								PackageManager.GET_ACTIVITIES);
				// Files that do not parse as an APK yield null and are skipped.
				if (packageInfo == null) {
					continue;
				}
				
				String packageName = packageInfo.packageName;
                
				if (!packageNameData.equals("package:" + packageName)) {
					continue;
				}
				callCallBack(packageName, apkFile);
				Toast.makeText(context,
						"Installed completed:" + apkFile.getAbsolutePath(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Finds the first BEANS entry whose mLocalPath equals the file's absolute path, ignoring case,
	 * and reports its tag. The entry is removed only when a listener is set, so without one it
	 * stays in the list.
	 */
	private void callCallBack(String packageName, File apkFile) {

		for (Iterator<DownloadBean> iterator = ApkDownloader.BEANS.iterator(); iterator
				.hasNext();) {
			DownloadBean downloadBean = iterator.next();

			if (apkFile == null
					|| !apkFile.getAbsolutePath().equalsIgnoreCase(
							downloadBean.mLocalPath)) {
				continue;
			} else {

				if (mApkListener != null) {
					mApkListener
							.onInstalledCompleted(packageName, downloadBean.mTag);
					iterator.remove();
				}

				break;
			}
		}
	}

	public void setApkListener(IApkListener apkListener) {
		this.mApkListener = apkListener;
	}

}
