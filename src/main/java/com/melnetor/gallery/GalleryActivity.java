/*
 * Runs a two-level image picker: a folder list fragment first, then a photo grid for the folder
 * the user taps, and the picked photo's file path goes to the crop screen. The fragments call back
 * into this activity through the two listener interfaces it implements. mBackInt holds the depth.
 * The top back label and the system back key both use it either to finish or to return to the
 * folder list. A banner ad is created in onCreate and released in onDestroy.
 */
package com.melnetor.gallery;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetor.ad.gdt.AdUtils;
import com.melnetor.filtercollage.BaseActivity;
import com.melnetor.filtercollage.CropActivity;
import com.melnetor.filtercollage.R;
import com.qq.e.ads.banner.BannerView;

import java.io.IOException;

public class GalleryActivity extends BaseActivity implements  View.OnClickListener  , PhotoFolderFragment.OnPageLodingClickListener , PhotoFragment.OnPhotoSelectClickListener {
	public static final   String TAG = "GalleryActivity";
	public TextView mTvBack = null;
	public TextView mTvTitle = null;
	public GalleryUtil mGalleryUtil = null;
	public String[] mSample = null;
	public BitmapDrawable mBmpDrawable = null;
	
	public FragmentManager mFragmentManager = null;
	public PhotoFolderFragment mPhotoFolderFragment = null;
	public PhotoFragment mPhotoFragment = null;
	public static final String  GLSAMPLE="gallery";
	/**
	 * Depth is 0 while the folder list is shown and 1 while a photo grid is shown.
	 * onPageLodingClickListener raises it, and the back handlers lower it.
	 */
	public int mBackInt = 0;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery); 
		
		initControls();
		mFragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager may still hold a folder fragment under this tag.
		// It is removed so only the new instance stored in mPhotoFolderFragment stays attached.
		Fragment restoredFolderFragment = mFragmentManager.findFragmentByTag("PhotoFolderFragment");
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		if(null != restoredFolderFragment){
			transaction.remove(restoredFolderFragment);
		}
		mPhotoFolderFragment = new PhotoFolderFragment();
		// The tag is what the lookup above uses to find this fragment on the next onCreate.
		transaction = transaction.replace(R.id.fragment_viewgroup, mPhotoFolderFragment, "PhotoFolderFragment").addToBackStack(null);
		transaction.commit();
		
		initAds();
	}

	private void initControls(){
		setFont((ViewGroup)findViewById(R.id.gallery_main_layout));
		mBmpDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.dirdefault);
		mGalleryUtil = GalleryUtil.getInstance(mConfig.appContext);
		mTvBack = (TextView)findViewById(R.id.top_back);
		mTvTitle = (TextView)findViewById(R.id.top_title);
		
		try {
			// Lists the file names in the gallery asset folder. On IOException mSample stays null.
			mSample = this.getAssets().list(GLSAMPLE);
		} catch (IOException e) {
		}
		mTvBack.setOnClickListener(this);
		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// At depth 0 the screen closes. At depth 1 the photo grid is removed, the hidden folder
		// fragment is shown again, and the title and back text return to their defaults. Any other
		// depth does nothing.
		if(mBackInt == 0){
			finish();
		}else if(mBackInt == 1){
			mBackInt-=1;
			mTvBack.setText(R.string.text_back);
			mTvTitle.setText(R.string.selbucket);
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.remove(mPhotoFragment).commit();
			transaction = mFragmentManager.beginTransaction();
			transaction.show(mPhotoFolderFragment).addToBackStack(null).commit();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the back key follows mBackInt rather than popping
		// the fragment back stack.
		if(mBackInt == 0){
			finish();
		}else if(mBackInt == 1){
			mBackInt-=1;
			mTvBack.setText(R.string.text_back);
			mTvTitle.setText(R.string.selbucket);
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.remove(mPhotoFragment).commit();
			transaction = mFragmentManager.beginTransaction();
			transaction.show(mPhotoFolderFragment).addToBackStack(null).commit();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public void onPageLodingClickListener(GalleryUtil.BucketInfo bucketInfo , boolean issample) {
		// A null folder is ignored and the depth stays unchanged.
		if(bucketInfo != null){
			Log.d(TAG,"bucketInfo=" + bucketInfo.bucket_display_name+","+bucketInfo.bucket_id);
			mTvTitle.setText(bucketInfo.bucket_display_name);
			mTvBack.setText(R.string.otherbucket);
			mPhotoFragment = new PhotoFragment();
			Bundle data = new Bundle();
			// The sample flag and the parcelled folder, with its photo list, reach the new photo
			// fragment as arguments.
			data.putBoolean("issample", issample); 
			data.putParcelable("bucketinfo", bucketInfo); 
			mPhotoFragment.setArguments(data);
			
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			// The folder fragment is hidden rather than removed, so the back handlers can show it
			// again as it was.
			transaction.hide(mPhotoFolderFragment).commit();
			transaction = mFragmentManager.beginTransaction();
			transaction.add(R.id.fragment_viewgroup, mPhotoFragment ).addToBackStack(null).commit();
			
			mBackInt +=1;
		}
	}
	
	@Override
	public void onPhotoSelectClickListener(GalleryUtil.PhotoInfo item) {
		if(item!= null){
			Log.d(TAG,"item._data=" + item._data );
			
			 // The chosen photo's path travels under CropActivity.PATH, and this activity stays
			 // beneath the crop screen.
			 Intent intent = new Intent(this,CropActivity.class);
			 intent.putExtra(CropActivity.PATH, item._data);
			 startActivity(intent);
		}
	}
	
	
	protected BannerView mGdtBannerView = null;
	
	@Override
	protected void onDestroy() {
		// Releases the banner made in initAds before the activity goes away.
		AdUtils.destory(mGdtBannerView);
		super.onDestroy();
	}
	
	protected void initAds(){
		mGdtBannerView = AdUtils.loadBannerAds(this, "YOUR_GDT_BANNER_POS_ID");
	}
	
}
