/*
 * Mask represents one mask template: per-slot filter settings read from a JSON config under its
 * path, plus a mask image cached through a weak reference. The settings are parsed lazily. Each
 * accessor other than getMask and the colour getters first calls loadConfig, which runs reset
 * once. Calling reset again re-reads the file and replaces every array, dropping earlier edits.
 * The getters return the live arrays, so callers and setters share one copy.
 */
package com.melnetor.filtercollage.resource;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mask extends TemplateEncrypt{
	private static final String CONFIG_FILE = "config.json";
	private static final String MASK_FILE = "mask.png";

	/**
	 * Number of configured slots, which is the length of default_filters. Every per-slot array is
	 * sized to this.
	 */
	private int mCount = 0;
	private Filter[] mFilters = null;
	private float[] mFilterStrengths = null;
	private float[] mBrightness =  null;
	private float[] mContrast =  null;
	private float[] mSaturation =  null;
	private float[][] mBorders = null;
	private boolean mAllowTranform = false;
	private int mBgColor = 0;
	private boolean mIsLoaded = false;

	private WeakReference<Bitmap> mBmpMask = null;

	public Mask( String path) {
		super(path);
	}

	public Mask( String path, int bgColor) {
		super(path);
		this.mBgColor = bgColor;
	}

	/**
	 * The flag is set before reset runs, so a parse that throws is not retried on later calls. The
	 * synchronized block keeps two threads from both doing the first parse.
	 */
	private synchronized void loadConfig(){
		if(!mIsLoaded)
		{
			mIsLoaded = true;
			reset();
			
		}
	}

	/**
	 * Fields are assigned as parsing proceeds, so a JSONException leaves earlier assignments in
	 * place. For example, if default_filters is missing, allow_transform is still applied but the
	 * arrays stay as they were (null on the first load).
	 */
	public void reset() {
		String json = loadStringFile(CONFIG_FILE);
		try {
			JSONObject juser = new JSONObject(json);
			if( juser.has("allow_transform"))
				mAllowTranform =  juser.getBoolean("allow_transform");

			JSONArray faces = juser.getJSONArray("default_filters");
			mCount = faces.length();
			mFilters = new Filter[mCount];
			mFilterStrengths = new float[mCount];
			mBrightness = new float[mCount];
			mContrast = new float[mCount];
			mSaturation = new float[mCount];
			mBorders = new float[mCount][];
			for( int i = 0; i<faces.length(); i++){
				JSONObject ih = faces.getJSONObject(i);

				// Filters are stored at the entry's own "index" value, while all other arrays use
				// the loop position i. With entries whose index values are 2,0,1, the first
				// entry's filter lands in mFilters[2] but its strength lands in
				// mFilterStrengths[0]. Each index must be between 0 and count-1.
				int index = ih.getInt("index");
				String filterPath = ih.getString("filter_path");
				mFilters[index] = new Filter(filterPath);

				if( ih.has("border") ){
					JSONArray border = ih.getJSONArray("border");
					mBorders[i] = new float[border.length()];
					for( int j=0; j<border.length(); j++ )
					{
						// Border values are read as integers and stored as floats. A slot whose
						// entry has no "border" keeps a null row in mBorders.
						mBorders[i][j] = border.getInt(j);
					}
				}
				// A missing filter_strength means full strength, 1.
				if( ih.has("filter_strength") )
					mFilterStrengths[i] = (float)ih.getDouble("filter_strength");
				else
					mFilterStrengths[i] = 1;
				// brightness, contrast and saturation always start at the neutral midpoint
				mBrightness[i] = 0.5f;
				mContrast[i] = 0.5f;
				mSaturation[i] = 0.5f;

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reloads mask.png whenever the weak reference has been cleared or the cached bitmap was
	 * recycled, so callers always get a usable bitmap. This does not depend on the JSON config.
	 */
	public Bitmap getMask(){
		Bitmap bmp = null;
		if( mBmpMask != null )
		{
			bmp = mBmpMask.get();
		}
		if( bmp == null || bmp.isRecycled() )
		{
			bmp = createBitmap(MASK_FILE);
			mBmpMask = new WeakReference<Bitmap>(bmp);
		}
		return bmp;
	}

	public int getCount(){
		loadConfig();
		return mCount;
	}

	public Filter[] getFilters(){
		loadConfig();
		return mFilters;
	}

	public void setFilter(int i, Filter filter)
	{
		loadConfig();
		mFilters[i] = filter;
	}

	public float[] getFilterStrengths()
	{
		loadConfig();
		return mFilterStrengths;
	}

	public void setFilterStrength(int i, float strength)
	{
		loadConfig();
		mFilterStrengths[i] = strength;
	}

	public float[] getFilterBrightness()
	{
		loadConfig();
		return mBrightness;
	}

	public void setFilterBrightness(int i, float strength)
	{
		loadConfig();
		mBrightness[i] = strength;
	}

	public float[] getFilterContrast()
	{
		loadConfig();
		return mContrast;
	}

	public void setFilterContrast(int i, float strength)
	{
		loadConfig();
		mContrast[i] = strength;
	}

	public float[] getFilterSaturation()
	{
		loadConfig();
		return mSaturation;
	}

	public void setFilterSaturation(int i, float strength)
	{
		loadConfig();
		mSaturation[i] = strength;
	}

	public float[][] getBorders(){
		loadConfig();
		return mBorders;
	}

	public boolean allowTransform()
	{
		loadConfig();
		return mAllowTranform;
	}

	/**
	 * Returns the constructor's colour unchanged. It is 0 when the single-argument constructor was
	 * used.
	 */
	public int getThumbBottomColor()
	{
		return mBgColor;
	}
	
	@Override
	public int getThumbColor(){
		// The AND keeps the RGB bits and limits alpha to at most 0xcd. For example, 0xfff28b00
		// becomes 0xcdf28b00.
		return mBgColor&0xcdffffff;
	}

}
