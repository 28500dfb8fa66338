/*
 * Holds one promoted app: its tag, package, launch activity, icon resources, and the Activity
 * class that NativeAppView opens when the package is not installed.
 */
package com.melnetor.otherapp;

public class NativeApp {
	public  int[] mIcons;
	public  Class<?> mCls;
	public  String packName;
	public  String launchAct;
	public  String umengTag;

	public NativeApp(String umengTag, String packName, String lauchAct,
			int[] icons, Class<?> cls) {
		this.umengTag = umengTag;
		this.packName=packName;
		this.launchAct=lauchAct;
		this.mIcons=icons;
		this.mCls=cls;
	}
	
}
