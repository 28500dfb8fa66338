/*
 * Builds the home screen: a background picture, a star animation sized to the screen, one randomly
 * picked promoted-app icon and four buttons whose clicks onClick turns into activity launches.
 * onResume starts the background view and the stars, and onPause stops them in reverse order
 * before the base class pauses.
 */
package com.melnetor.filtercollage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melnetor.filtercollage.setting.SettingActivity;
import com.melnetor.gallery.GalleryActivity;
import com.melnetor.otherapp.NativeAppManager;
import com.melnetor.otherapp.NativeAppView;
import com.melnetor.util.starWidget.StarView;
import com.melnetor.widget.CachedImageView;

/**
 * 首页：相册、设置、自拍推荐、礼包页面和一个推荐应用入口
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	private CachedImageView mBgView = null;
	private StarView mStarView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mBgView = (CachedImageView) findViewById(R.id.launch_image);
		mBgView.setImageResource(R.drawable.main_bg);
		mStarView = (StarView) findViewById(R.id.star);
		// mConfig's height is passed before its width, the order SetView takes them in.
		mStarView.SetView(mConfig.screenHeight, mConfig.screenWidth);
		mStarView.LoadStarImage();
		ImageView nat = (ImageView) findViewById(R.id.nat);
		new NativeAppView(nat, NativeAppManager.getInstance(this).getRandomNativeApp(), this);
		// When NativeAppView leaves no picture on the icon, the icon is removed from layout so no
		// empty slot is left.
		if (nat.getDrawable() == null) {
			nat.setVisibility(View.GONE);
		}
		findViewById(R.id.gallery_icon).setOnClickListener(this);
		findViewById(R.id.main_btn_set).setOnClickListener(this);
		findViewById(R.id.self_camera_left_icon).setOnClickListener(this);
		findViewById(R.id.main_btn_love).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBgView.onResume();
		mStarView.playStar();
	}

	@Override
	protected void onPause() {
		// The stars are recycled on every pause, and onResume calls playStar again.
		mStarView.recycleStar();
		mBgView.onPause();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gallery_icon:
			startActivity(new Intent(this, GalleryActivity.class));
			break;
		case R.id.main_btn_set:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.self_camera_left_icon:
			startActivity(new Intent(this, SelfieActivity.class));
			break;
		case R.id.main_btn_love:
			// The page opens on WebActivity.URL, passed as the INTENT_EXTRA_URL extra.
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra(WebActivity.INTENT_EXTRA_URL, WebActivity.URL);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
