/*
 * Binds one promoted app to an ImageView: it shows one of the app's icons at random and, on click,
 * launches the app if it is installed or otherwise opens its in-app Activity. A null app leaves
 * the view's icon unchanged and adds no click handler.
 */
package com.melnetor.otherapp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.melnetor.share.AppUtils;

public class NativeAppView {
	private ImageView mImageView;
	private NativeApp mNativeApp;
	private Context mContext;

	public NativeAppView(ImageView view, NativeApp nativeApp, Context context) {
		mImageView = view;
		mNativeApp = nativeApp;
		mContext = context;
		if (nativeApp != null) {
			// With three icons, 0.5 gives 1.5, which is truncated to 1; the clamp and the modulo
			// keep the index within 0..length-1.
			int iconIndex = (int) (Math.random() * nativeApp.mIcons.length);

			if (iconIndex >= nativeApp.mIcons.length) {
				iconIndex = nativeApp.mIcons.length - 1;
			}
			iconIndex = iconIndex % nativeApp.mIcons.length;

			mImageView.setImageResource(nativeApp.mIcons[iconIndex]);
			mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpToNativeApp();
				}
			});
		}
	}

	/**
	 * Changes what a click opens, but not the icon already shown.
	 */
	public void setmNativeApp(NativeApp nativeApp) {
		 mNativeApp=nativeApp;
	}
	
	public ImageView asImageView() {
		return mImageView;
	}

	private void jumpToNativeApp() {
		if (mNativeApp != null) {
			if (AppUtils.isAppInstalled(mNativeApp.packName, mContext)) {
				try {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					ComponentName cn = new ComponentName(mNativeApp.packName,
							mNativeApp.launchAct);
					intent.setComponent(cn);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// 找不到StartActivity时改用MainActivity启动
					Intent intent = new Intent(Intent.ACTION_MAIN);
					ComponentName cn = new ComponentName(mNativeApp.packName,
							mNativeApp.launchAct.replace("StartActivity", "MainActivity"));
					intent.setComponent(cn);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				}
			}else {
				// The explicit intent targets mCls inside this app.
				mContext.startActivity(new Intent(mContext,mNativeApp.mCls));
			}
		}
	}

}
