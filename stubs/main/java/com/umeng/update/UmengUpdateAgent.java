/*
 * Stand-in for com.umeng.update.UmengUpdateAgent (Umeng update SDK), the members the app calls.
 * The update data is a local properties file (UTF-8) named by the system property "umeng.update":
 * versionCode, version, updateLog and path (the apk's http(s) address). update() compares its
 * versionCode with the installed one and answers the listener on the main looper.
 */
package com.umeng.update;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";
	private static final String UPDATE_PROPERTY = "umeng.update";
	private static final int STATUS_OK = 0;
	/** no update data could be read */
	private static final int STATUS_FAILED = 3;

	private static UmengUpdateListener sListener = null;

	/** 本机不分网络类型，也从不自己弹窗：答复只交给 listener */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/** The listener set when the answer comes is the one that gets it. */
	public static void update(Context context) {
		final Context appContext = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UpdateResponse response = readUpdate(appContext);
				if (sListener != null) {
					sListener.onUpdateReturned(response != null ? STATUS_OK : STATUS_FAILED, response);
				}
			}
		});
	}

	public static void startDownload(Context context, UpdateResponse response) {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(response.path));
		request.setTitle(response.version);
		request.setMimeType("application/vnd.android.package-archive");
		long id = manager.enqueue(request);
		Log.i(TAG, "download " + id + " " + response.path);
	}

	private static UpdateResponse readUpdate(Context context) {
		String file = System.getProperty(UPDATE_PROPERTY);
		if (file == null) {
			return null;
		}
		Properties props = new Properties();
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				props.load(reader);
			} finally {
				reader.close();
			}
			int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			UpdateResponse response = new UpdateResponse();
			response.hasUpdate = Integer.parseInt(props.getProperty("versionCode").trim()) > installed;
			response.version = props.getProperty("version");
			response.updateLog = props.getProperty("updateLog");
			response.path = props.getProperty("path");
			return response;
		} catch (Exception e) {
			Log.e(TAG, "no update data in " + file, e);
			return null;
		}
	}
}
