/*
 * Shows a page that promotes another app. A tap on the download image records a statistics event
 * and calls NativeAppManager's download method for that app.
 */
package com.melnetor.otherapp.activity;

import android.os.Bundle;
import android.view.View;

import com.melnetor.filtercollage.BaseActivity;
import com.melnetor.filtercollage.R;
import com.melnetor.otherapp.NativeAppManager;
import com.melnetor.stat.StatApi;

/**
 * CrazyFace 推广页: the download button opens the app when installed, otherwise its market page.
 */
public class CrazyFaceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crazy_face_act);
		findViewById(R.id.download_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event key is shared with the other promo pages, and only this label differs.
				StatApi.onEvent(getApplicationContext(), "modeselect_event", "CrazyFace");
				NativeAppManager.getInstance(CrazyFaceActivity.this).downloadCrazyFace(CrazyFaceActivity.this);
			}
		});
	}
}
