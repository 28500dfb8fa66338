/*
 * MaskCategory is one category directory of masks. On first access, its config.json is read as a
 * JSON array of sub-paths, and each one becomes a Mask rooted at mRoot plus that sub-path. Each
 * Mask gets a thumbnail colour cycled from THUMB_COLORS. getMaskPaths separately lists the asset
 * directory and caches the result.
 */
package com.melnetor.filtercollage.resource;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.util.DebugUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MaskCategory extends TemplateEncrypt{
	public static final int[] THUMB_COLORS = {0xfff28b00,0xff90d932,0xfffa6f8c,0xff0592ff,0xffd270ff,0xfff89339,0xfffc88c4,0xff09d8b4,0xff3cdaf6,0xff7f9de2,
		0xfff0926d,0xff946857,0xff3ad566,0xff0acabf,0xffff9d9d};

	private ArrayList<Mask> mMaskList = null;

	private static final String LIST_FILE = "config.json";
	
	private String[] mFilePaths = null;

	public MaskCategory(String path) {
		super(path);
	}

	private synchronized void loadConfig(){
		// The list is created before parsing, so bad JSON leaves an empty or partial list. A
		// non-null list is never reloaded.
		if( mMaskList == null){
			DebugUtil.startLogTime("loadConfig");
			String str = loadStringFile(LIST_FILE);
		
			mMaskList = new ArrayList<Mask>();
			try
			{
				JSONArray faces = new JSONArray(str);
				int len = faces.length();
				for(int i = 0; i<len; i++){
					String filterPath = faces.getString(i);
					// Colours repeat every 15 masks. The mask at i=15 reuses the first colour.
					int color = THUMB_COLORS[i%THUMB_COLORS.length];
					mMaskList.add(new Mask(mRoot+"/"+filterPath,color));
				}
			}
			catch (JSONException e)
			{

				e.printStackTrace();
			}
			
			DebugUtil.stopLogTime("loadConfig");
		}
		
	}

	public ArrayList<Mask> getMasks(){
		loadConfig();
		
		return mMaskList;
	}
	
	public String[] getMaskPaths(){
		// The field stays null when listing throws IOException, so the next call tries again.
		if( mFilePaths == null ){
			try {
				mFilePaths = AppConfig.getInstance().appContext.getAssets().list(mRoot);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mFilePaths;
	}

}
