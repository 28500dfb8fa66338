/*
 * Reacts to DownloadManager's completion broadcast by looking up the download's status by its id.
 * On success it gives the listener the recorded local path and tag, then opens the system package
 * installer on the downloaded file. Failures only log their reason code, and paused, pending and
 * running statuses are ignored.
 */
package com.melnetor.launchAds.download.receiver;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melnetor.launchAds.download.ApkDownloader;
import com.melnetor.launchAds.download.DownloadBean;
import com.melnetor.launchAds.download.IApkListener;

public class DownloadCompletedReceiver extends BroadcastReceiver {

	private IApkListener mApkListener;

	public DownloadCompletedReceiver() {

	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to -1 when the extra is missing, an id that matches no download row, so
		// moveToFirst then fails and nothing happens.
		long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		String action = intent.getAction();

		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// 根据返回的ID查询下载状态
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downLoadId);
			Cursor c = dm.query(query);
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				switch (c.getInt(columnIndex)) {
				// 下载暂停
				case DownloadManager.STATUS_PAUSED:
					break;
				// 下载延迟
				case DownloadManager.STATUS_PENDING:
					break;
				// 正在下载
				case DownloadManager.STATUS_RUNNING:
					break;
				// 下载完成
				case DownloadManager.STATUS_SUCCESSFUL:

					String downLoadUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
					Log.d(ApkDownloader.TAG, "Url--->" + downLoadUri);
					// The listener is notified before the installer starts, and the installer
					// below runs even when the id has no entry in BEANS.
					callCallBack(downLoadId);

					// 取得下载的APK路径
					String downUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					Log.d(ApkDownloader.TAG, "LocalPath--->" + downUri);

					// 安装APK
					Uri uri = Uri.parse(downUri);
					Intent install = new Intent(Intent.ACTION_VIEW);
					// This MIME type routes the file to the package installer;
					// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
					// Activity.
					install.setDataAndType(uri, "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(install);

					break;
				// 下载失败
				case DownloadManager.STATUS_FAILED:
					int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
					Log.d(ApkDownloader.TAG, "Reason:" + reason);
					break;
				}
			}
			c.close();
		}
	}

	/**
	 * Scans BEANS for the first entry whose mId equals the id and reports it, leaving the entry in
	 * the list so InstalledReceiver can still match it by path.
	 */
	private void callCallBack(long downLoadId) {
		for (int i = 0; i < ApkDownloader.BEANS.size(); i++) {
			DownloadBean downloadBean = ApkDownloader.BEANS.get(i);
			if (downLoadId != downloadBean.mId) {
				continue;
			} else {

				if (mApkListener != null) {
					mApkListener.onDownloadCompleted(downloadBean.mLocalPath,
							downloadBean.mTag);
				}

				break;
			}
		}
	}

	public void setApkListener(IApkListener apkListener) {
		this.mApkListener = apkListener;
	}

}
