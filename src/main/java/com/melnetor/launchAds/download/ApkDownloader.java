/*
 * Queues APK downloads through DownloadManager into an apks cache folder and records each one in
 * the static BEANS list. The constructor registers a download-complete receiver and a
 * package-change receiver, and setListener gives both of them the same IApkListener. The first
 * receiver reports a finished download by its id and the second reports an install by file path,
 * so both rely on the entry that startDownload adds.
 */
package com.melnetor.launchAds.download;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.melnetor.launchAds.download.receiver.DownloadCompletedReceiver;
import com.melnetor.launchAds.download.receiver.InstalledReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkDownloader {

	public static final String TAG = "ApkDownloader";
	private static final String MSG = "%s is downloading";

	private DownloadManager mDownloadManager;

	/**
	 * Shared with both receivers: the download receiver looks entries up by mId, and the install
	 * receiver looks them up by mLocalPath and removes an entry once it reports that install.
	 */
	public static List<DownloadBean> BEANS = new ArrayList<DownloadBean>();

	private DownloadCompletedReceiver mDownloadCompletedReceiver;
	private InstalledReceiver mInstalledReceiver;

	public ApkDownloader(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context is null while get ApkDownloader instance");
		}

		Context application = context.getApplicationContext();

		mDownloadCompletedReceiver = new DownloadCompletedReceiver();
		IntentFilter downloadFilter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		application.registerReceiver(mDownloadCompletedReceiver, downloadFilter);

		mInstalledReceiver = new InstalledReceiver();
		IntentFilter installFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		installFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		installFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
		installFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		installFilter.addAction(Intent.ACTION_INSTALL_PACKAGE);
		installFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		installFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
		installFilter.addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
		installFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
		installFilter.addAction(Intent.ACTION_PACKAGE_VERIFIED);
		// Package broadcasts carry a package: data URI, so without this scheme the filter would
		// match none of them.
		installFilter.addDataScheme("package");
		application.registerReceiver(mInstalledReceiver, installFilter);

		mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Records the returned id with the path apks-dir/filename and the caller's tag, which the
	 * listener receives in both the download and the install callbacks.
	 */
	public long startDownload(Context context, String url, String filename, Object tag,
			String descrition) {
		File path = getDiskCacheDir(context, "apks");

		Log.d(ApkDownloader.TAG, path.getAbsolutePath());

		long downloadId = startDownload(url, path.getAbsolutePath(), filename,
				descrition);
		DownloadBean bean = new DownloadBean();
		bean.mId = downloadId;
		bean.mLocalPath = path + "/" + filename;
		bean.mTag = tag;
		BEANS.add(bean);
		return downloadId;
	}


	public void setListener(IApkListener apkListener) {
		mDownloadCompletedReceiver.setApkListener(apkListener);
		mInstalledReceiver.setApkListener(apkListener);
	}

	/**
	 * Creates the folder if needed and writes straight to that file URI. For app.apk the
	 * description reads "app.apk is downloading"; the title is set only when the description is
	 * non-empty.
	 */
	@SuppressLint("NewApi")
	private long startDownload(String url, String downloadPath, String fileName,
			String description) {
		{
			File downloadDir = new File(downloadPath);
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}

			File downloadFile = new File(downloadDir, fileName);
			Uri downloadUri = Uri.fromFile(downloadFile);

			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(url));
			// Asks the server to send the body without content encoding, so the saved bytes are
			// the APK as served.
			request.addRequestHeader("Accept-Encoding", "identity");

			request.setDestinationUri(downloadUri);
			if (!TextUtils.isEmpty(description)) {
				request.setTitle(description);
			}
			request.setDescription(String.format(MSG, fileName));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			return mDownloadManager.enqueue(request);
		}
	}

	/**
	 * Uses the external app cache when external storage is mounted, otherwise the internal cache,
	 * and appends uniqueName, so "apks" gives <cache>/apks. The folder is not created here, and
	 * InstalledReceiver calls this with "apks" too so that it finds the same folder.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		boolean isSDCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		File cacheDir;
		if (isSDCardExist) {
			cacheDir = new File(context.getExternalCacheDir(), uniqueName);
		} else {
			String cachePath = context.getCacheDir().getPath();
			cacheDir = new File(cachePath + File.separator + uniqueName);
		}
		return cacheDir;
	}

}
