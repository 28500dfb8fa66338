/*
 * Singleton that holds the three promoted apps and decides once, at construction, whether they may
 * be shown. The lock starts true and is cleared only when the network is up and the online
 * blacklist value allows this build's channel; while it is locked, getRandomNativeApp returns
 * null. The download methods check whether a package is installed. If it is, they launch its
 * launcher activity directly; if not, they open its market page from the given Activity and show a
 * toast when that page cannot be started.
 */
package com.melnetor.otherapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.R;
import com.melnetor.otherapp.activity.CrazyEmojiActivity;
import com.melnetor.otherapp.activity.CrazyFaceActivity;
import com.melnetor.otherapp.activity.HerCameraActivity;
import com.melnetor.share.AppUtils;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeAppManager {
	private static final String HOST = "http://downloads.example:9978";

	public static String PackageNameCrazyEmoji = "com.melnetor.hz.amusedface";
	public static String LaunchActivityCrazyEmoji = "com.melnetor.hz.amusedface.StartActivity";

	/**
	 * Each download URL appends a resource path and a source query to HOST.
	 */
	public static final String UrlCrazyFace = HOST
			+ "/resource/download/PzSVOsNfvWe?source=UCam";
	public static final String UrlHerCamera = HOST
			+ "/resource/download/ZM3Ld5TjQS9?source=UCam";
	public static final String UrlCrazyEmoji = HOST
			+ "/resource/download/CUlGzIG6uBr?source=UCam";

	public static final String PackageNameCrazyFace = "com.melnetor.crazyface";
	public static final String PackageNameHerCamera = "com.thundersoft.hz.selfportrait";

	public static final String LaunchActivityCrazyFace = "com.melnetor.crazyface.MainActivity";
	public static final String LaunchActivityHerCamera = "com.thundersoft.hz.selfportrait.MainActivity";

	public static final String LocalFileCrazyFace = "CrazyFace.apk";
	public static final String LocalFileCrazyEmoji = "CrazyEmoji.apk";
	public static final String LocalFileHerCamera = "Selfportrait.apk";

	private static NativeAppManager mNativeAppManager = null;

	public static boolean mIsShowEmojiToast = false;

	private Context mContext = null;

	private ExecutorService executorService = Executors.newFixedThreadPool(10);

	/**
	 * True means the promoted apps are hidden. It is set only by loadUmengOnlineParams, so its
	 * value is fixed for the singleton's life.
	 */
	private boolean nativeAppLock = true;

	/**
	 * Three icon variants per app; NativeAppView picks one of them at random.
	 */
	private int[] mIconsCrazyFace = new int[] {
			R.drawable.icon_mode_mainpage_caiman0,
			R.drawable.icon_mode_mainpage_caiman1,
			R.drawable.icon_mode_mainpage_caiman2 };
	private int[] mIconsCrazyEmoji = new int[] {
			R.drawable.icon_mode_mainpage_daka0,
			R.drawable.icon_mode_mainpage_daka1,
			R.drawable.icon_mode_mainpage_daka2 };
	private int[] mIconsHerCamera = new int[] {
			R.drawable.icon_mode_mainpage_yipai0,
			R.drawable.icon_mode_mainpage_yipai1,
			R.drawable.icon_mode_mainpage_yipai2 };
	
	/**
	 * Each entry pairs a tag, a package and a launch activity with its icons and with the in-app
	 * Activity that NativeAppView opens when the package is missing.
	 */
	private NativeApp []mNativeAppArray=new NativeApp[] {
			new NativeApp("CrazyFace",PackageNameCrazyFace, LaunchActivityCrazyFace, mIconsCrazyFace,CrazyFaceActivity.class),
					new NativeApp("CrazyEmoji",PackageNameCrazyEmoji, LaunchActivityCrazyEmoji, mIconsCrazyEmoji,CrazyEmojiActivity .class),
					new NativeApp("HerCamera",PackageNameHerCamera, LaunchActivityHerCamera, mIconsHerCamera,HerCameraActivity.class)};
	private NativeAppManager(Context context) {
		mContext = context;
		loadUmengOnlineParams();
	}

	/**
	 * The context from the first call is kept for the singleton's life, and the blacklist is read
	 * at that point; contexts passed on later calls are ignored.
	 */
	public static NativeAppManager getInstance(Context context) {
		if (mNativeAppManager == null) {
			mNativeAppManager = new NativeAppManager(context);
		}
		return mNativeAppManager;
	}

	public boolean isNativeAppLock() {
		return nativeAppLock;
	}

	
	//随机获取一个原生应用
	public NativeApp getRandomNativeApp() {
	if (nativeAppLock) {
        return null;
    }
	// Math.random() lies in [0,1), so with three entries 0.7 gives 2.1, which is truncated to
	// index 2; the clamp keeps the index at most length-1.
	int nativeAppIndex = (int) (Math.random() * mNativeAppArray.length);
	if (nativeAppIndex >= mNativeAppArray.length) {
        nativeAppIndex = mNativeAppArray.length - 1;
    }

	return mNativeAppArray[nativeAppIndex];
}

//判断是否安装CrazyFace应用，有安装则打开否则跳转到市场
public void downloadCrazyFace(Activity activity) {
    // Uses mContext for the install check and the toast but the passed Activity to open the market
    // page; any exception, such as having no market app, shows the toast.
    if (!AppUtils.isAppInstalled(PackageNameCrazyFace, mContext)) {
        try {
            Uri uri = Uri.parse("market://details?id=" + PackageNameCrazyFace);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            ToastUtil.showShortToast(mContext, R.string.text_not_installed_market_app);
        }

    } else {
        launchCrazyFace();
    }
}

	//启动CrazyFace应用
	public void launchCrazyFace() {
    // An explicit component plus the launcher category starts the app's entry activity.
    // FLAG_ACTIVITY_NEW_TASK allows starting it from mContext, which need not be an Activity. A
    // missing activity is swallowed, so the call then does nothing.
    Intent intent = new Intent(Intent.ACTION_MAIN);
    ComponentName cn = new ComponentName(PackageNameCrazyFace, LaunchActivityCrazyFace);
    intent.setComponent(cn);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
        mContext.startActivity(intent);
    } catch (ActivityNotFoundException ex) {
    }
}

	//判断是否安装疯狂表情应用，有安装则打开否则跳转到市场
	public void downloadCrazyEmoji(Activity activity) {
    if (!AppUtils.isAppInstalled(PackageNameCrazyEmoji, mContext)) {
        try {
            Uri uri = Uri.parse("market://details?id=" + PackageNameCrazyEmoji);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            ToastUtil.showShortToast(mContext, R.string.text_not_installed_market_app);
        }

    } else {
        launchCrzyeEmoji();
    }
}
	
	//启动疯狂表情应用
	public void launchCrzyeEmoji() {
    // Same launch steps as launchCrazyFace, using this app's package and activity.
    Intent intent = new Intent(Intent.ACTION_MAIN);
    ComponentName cn = new ComponentName(PackageNameCrazyEmoji, LaunchActivityCrazyEmoji);
    intent.setComponent(cn);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
        mContext.startActivity(intent);
    } catch (ActivityNotFoundException ex) {
    }
}

	//判断是否安装HerCamera应用，有安装则打开否则跳转到市场
	public void downloadHerCamera(Activity activity) {
    if (!AppUtils.isAppInstalled(PackageNameHerCamera, mContext)) {
        try {
            Uri uri = Uri.parse("market://details?id=" + PackageNameHerCamera);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            ToastUtil.showShortToast(mContext, R.string.text_not_installed_market_app);
        }
    } else {
        launchHerCamera();
    }
}

	//启动HerCamera应用
	public void launchHerCamera() {
	// Here the whole intent setup sits inside the try, but as in the other launch methods only
	// ActivityNotFoundException is caught and ignored.
	try {
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    ComponentName cn = new ComponentName(PackageNameHerCamera, LaunchActivityHerCamera);
	    intent.setComponent(cn);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    mContext.startActivity(intent);
	} catch (ActivityNotFoundException ex) {
	}
}

	// 加载友盟在线参数，按渠道黑名单决定是否锁定原生应用入口
	private void loadUmengOnlineParams() {
    // Without a network connection the online value is not consulted and the lock stays on.
    if (!Util.isNetworkAvailable(mContext)) {
        nativeAppLock = true;
        return;
    }
    String analyticsMsg = MobclickAgent.getConfigParams(mContext, "nativeAppBlackList");
    // The lock clears only for a value that is non-empty, lacks "off" and does not contain this
    // channel's name. Because contains is a substring test, the value "chA,chB" locks channel chB
    // and unlocks channel chC.
    if (analyticsMsg != null && !analyticsMsg.equals("") && !analyticsMsg.contains("off")) {
        if (analyticsMsg.contains(AppConfig.getInstance().channelName)) {
            nativeAppLock = true;
        } else {
            nativeAppLock = false;
        }
    } else {
        nativeAppLock = true;
    }
}
}
