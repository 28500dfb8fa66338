/*
 * Stand-in for com.xxc.utils.comm.ZXFAD (xxc feed ad SDK): one feed ad, an image address and an
 * optional landing page that a click opens.
 */
package com.xxc.utils.comm;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

public class ZXFAD {
	private static final String TAG = "ZXFAD";
	private final String mImageUrl;
	private final String mClickUrl;
	private View mView = null;

	public ZXFAD(String imageUrl, String clickUrl) {
		mImageUrl = imageUrl;
		mClickUrl = clickUrl;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	/** 曝光：记下展示广告的 view */
	public void exposureAdOpen(View view) {
		mView = view;
		Log.i(TAG, "exposure " + mImageUrl);
	}

	public void onClick(Point[] points) {
		Log.i(TAG, "click " + mImageUrl + " " + Arrays.toString(points));
		if (mClickUrl != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClickUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mView.getContext().startActivity(intent);
		}
	}
}
