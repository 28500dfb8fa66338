/*
 * Process-wide singleton that holds shared app state. This covers screen size, the current result
 * image or crop data, version info, two static ad lookup maps and the install channel. It also
 * reads and writes flags in one private SharedPreferences file. appContext must be assigned before
 * any preference, version or channel method runs, because each one dereferences it. The
 * preferences object is opened lazily by whichever method needs it first. Version flags store the
 * app's versionCode under a caller-chosen key. Boolean flags default to true when unset.
 */
package com.melnetor.filtercollage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;

import com.melnetor.util.CompatibilityUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
	/**
	 * Both paths are built from the external storage root once, when the class is first loaded.
	 */
	public static final String RES_LOCAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+"/.Selfie";
	public static final String RES_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+"/HerCamera/.res";
	
	public static final String SP_KEY_TAB_WORD = "tab_work";
	public static final String SP_KEY_TAB_ROMANTIC = "tab_romantic";
	public static final String SP_KEY_MASK_QIUBITE_LOCK = "mask_qiubite_lock";
	public static final String SP_KEY_MASK_THREE_LOCK = "mask_three_lock";
	public static final String SP_KEY_DEBLEMISH_HELP = "deblemish_help";
	public static final String SP_KEY_PINCH_DRAG_HELP = "pinch_drag_help";
	public static final String SP_KEY_SET_WATERMARSK = "set_watermark";
	public static final String SP_KEY_MASK_BASIC = "mask_basic";
	public static final String SP_KEY_MASK_STRENGTH = "mask_strength";
	public static final String SP_KEY_MASK_OTHER = "mask_other";
	private static final String SP_NAME = "config_pref";
	private static AppConfig sInstance = null;
	public Context appContext = null;
	public int screenWidth = 0;			
	public int screenHeight = 0;
	private SharedPreferences mPref = null;
	private String versionName = null;// 版本号
	private int versionCode = -1;
	public UpdateResponse mUpdateResponeInfo = null;
	
	public Bitmap mBmpResult = null;
	public String mCropPath = null;
	public byte[] mCropByte = null;
	
	/**
	 * Static and keyed by ad ID to URL; mAdUrlMap is the reverse direction. The two maps are
	 * filled by separate setters and are not kept in step with each other.
	 */
	private static Map<String, String> mAdIdMap = new HashMap<String, String>();
	private static Map<String, String> mAdUrlMap = new HashMap<String, String>();
	
	public int mScreenW;
	public int mScreenH;
	
	/**
	 * Creates the instance lazily on the first call; later calls return the same object.
	 */
	public static AppConfig getInstance() {
		if (sInstance == null) {
			sInstance = new AppConfig();
		}
		return sInstance;
	}
	
	private AppConfig() {
	}
	
	/**
	 * A stored value of 0 (the default for an absent key) means never seen. The first call stores
	 * the current versionCode and returns true; every later call returns false, even after an
	 * update.
	 */
	public boolean isFirstLoad(String key){
		boolean bFirstLoad = false;
		
		if(mPref==null){
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		int currenVersion = mPref.getInt(key, 0);
		if(currenVersion==0){

			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt(key, getVersionCode());
			editor.commit();
			bFirstLoad = true;
		}
		return bFirstLoad;
	}
	
	/**
	 * Returns true whenever the stored code differs from the installed one, then stores the
	 * installed one. Example: stored 5 and installed 6 gives true and writes 6, and the next call
	 * gives false.
	 */
	public boolean isFirstLoadAfterUpdate(String key){
		boolean bFirstLoad = false;
		
		if(mPref==null){
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		
		int currenVersion = mPref.getInt(key, 0);
		if(getVersionCode()!=currenVersion){
			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt(key, getVersionCode());
			editor.commit();
			bFirstLoad = true;
		}
		
		return bFirstLoad;
	}
	
	public String getAdId(String url){
		return mAdUrlMap.get(url);
	}
	
	public void setAdId(String url, String adId){
		mAdUrlMap.put(url, adId);
	}
	
	public String getAdUrl(String adId){
		return mAdIdMap.get(adId);
	}
	
	public void setUrl(String adId,String url){
		mAdIdMap.put(adId, url);
	} 
	
	public void clearAdMap(){
		mAdUrlMap.clear();
		mAdIdMap.clear();
	}
	
	/**
	 * Keys never written read as true, so help views and locks start enabled.
	 */
	public boolean isHelpViewOn(String key){
		if(mPref==null){
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		
		return mPref.getBoolean(key, true);
	}
	
	/**
	 * Writes false for both lock keys through the same boolean store used for help flags.
	 */
	public void setLockOn(){
		setHelpViewOn(SP_KEY_MASK_QIUBITE_LOCK, false);
		setHelpViewOn(SP_KEY_MASK_THREE_LOCK, false);
	}
	
	public void setHelpViewOn(String key, boolean bOn){
		if(mPref==null){
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(key, bOn);
		editor.commit();
	}
	
	/**
	 * 获取应用程序版本
	 */
	public String getVersionName() {
		getVersionInfo();
		return versionName;
	}
	
public int getVersionCode() {
		
		getVersionInfo();
		return versionCode;
	}

	/**
	 * Queries PackageManager on every call. If the package is not found, the previous values
	 * remain, which are -1 and null before any successful query.
	 */
	private void getVersionInfo() {
		try {
			PackageManager packageManager = appContext.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					appContext.getPackageName(), 0);
			versionCode = packInfo.versionCode;
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 当前渠道的在线参数开关为"on"时返回true
	 */
	public boolean isFreeChannel() {
		if (channelName == null) {
			channelName = CompatibilityUtil.getUMengChannel(appContext);
		}
		boolean isFree = false;
		if (channelName.equals("CHL_360A")) {
			if (MobclickAgent.getConfigParams(appContext, "CHL_YOUDAO_360A").equals("on")) {
				isFree = true;
			} else {
				isFree = false;
			} 
		} else if (channelName.equals("CHL_BAIDU")) {
			if (MobclickAgent.getConfigParams(appContext, "CHL_YOUDAO_BAIDU").equals("on")) {
				isFree = true;
			} else {
				isFree = false;
			}
		} else if (channelName.equals("CHL_QQA")) {
			if (MobclickAgent.getConfigParams(appContext, "CHL_YOUDAO_QQA").equals("on")) {
				isFree = true;
			} else {
				isFree = false;
			}
		} else if (channelName.equals("CHL_HUAWEI")) {
			if (MobclickAgent.getConfigParams(appContext, "CHL_YOUDAO_HUAWEI").equals("on")) {
				isFree = true;
			} else {
				isFree = false;
			}
		} else if (channelName.equals("CHL_OPPO")) {
			if (MobclickAgent.getConfigParams(appContext, "CHL_YOUDAO_OPPO")
					.equals("on")) {
				isFree = true;
			} else {
				isFree = false;
			}
		} else if(channelName.equals("CHL_PPA")){
			if (MobclickAgent.getConfigParams(appContext, "CHL_YOUDAO_PPA").equals("on")) {
				isFree = true;
			} else {
				isFree = false;
			}
		} else if(channelName.equals("CHL_GPLAY")){
			if (MobclickAgent.getConfigParams(appContext, "CHL_YOUDAO_GPLAY").equals("on")) {
				isFree = true;
			} else {
				isFree = false;
			}
		}
		return isFree;
	}
	
	/**
	 * channelName is public, so a value set from outside skips the lookup in isFreeChannel.
	 */
	public String[] mFitlerCatePath = new String[5];
	public String channelName;
	
}
