/*
 * Shows the sharing screen for a saved picture, whose content Uri and file path arrive in the
 * starting Intent. Tapping a grid item sends the picture to the chosen app: most targets get an
 * ACTION_SEND Intent carrying mUri, while both WeChat targets get the file path through
 * WeChatTool. Each target first passes a network check and, where a package is named, an
 * installed-app check, and shows a toast when a check fails. The camera button captures a new
 * photo and hands it to CropActivity. A banner ad loads in onCreate, and a feed ad may replace the
 * bottom image on each resume.
 */
package com.melnetor.filtercollage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melnetor.ad.gdt.AdUtils;
import com.melnetor.gallery.GalleryActivity;
import com.melnetor.share.AppUtils;
import com.melnetor.share.ShareItem;
import com.melnetor.share.ShareItemAdapter;
import com.melnetor.share.Util;
import com.melnetor.share.WeChatTool;
import com.melnetor.stat.StatApi;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.ToastUtil;
import com.qq.e.ads.banner.BannerView;
import com.umeng.analytics.MobclickAgent;
import com.xxc.utils.comm.IADWalkListener;
import com.xxc.utils.comm.ZXFAD;
import com.xxc.utils.comm.feeds.ZXFFeeds;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click handler for the buttons and the bottom image, the grid's item handler, and
 * the feed ad listener that initXingZheAdsView registers.
 */
public class ShareActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener, IADWalkListener {
	private static final String TAG = "ShareActivity";
	private static final int NOSAVED = 1;
	private static final int HASSAVED = 2;
	/**
	 * WIDTH and HEIGHT are Intent extra keys read in onCreate; a missing extra leaves the size at
	 * 0.
	 */
	public static final String WIDTH = "WIDTH";
	public static final String HEIGHT= "HEIGHT";
	public static final String MARKURI = "markuri";
	public static final String MARK = ".mark";
	public static final String TEMP = ".tmp";
	private TextView mBtnBack = null;
	private TextView mTvLimit = null;
	/**
	 * Base count for the remaining-characters hint: with 12 characters typed, the hint is
	 * formatted with 38.
	 */
	private static final int EDITTEXTLIMIT = 50;
	private Button mBtnBeautify = null;
	private EditText mEditTag = null;
	private GridView mGridView = null;
	/**
	 * mUri is the picture sent by every ACTION_SEND share. mFilePath is the same picture as a
	 * path, used only by the WeChat targets.
	 */
	private Uri mUri = null;
	private Uri mCameraUri = null;
	private String mFilePath = null;
	private String mTitle = null;
	private long mTime = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private Dialog mYoudaoDialog = null;
	private Button mBtnCamera = null;
	private static final int INITBMP = 0x10010;
	private ShareItemAdapter mShareItemAdapter = null;

	private ProgressDialog progress = null;
	private ImageView mIvBanner;
	private ZXFFeeds feeds;
	private ImageView mYouDaoImage;
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		}
		super.handleMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		initControls();
		Intent intent = getIntent();
		if (intent != null) {
			mUri = intent.getData();
			mFilePath = intent.getStringExtra(MediaColumns.DATA);
			mWidth = intent.getIntExtra(WIDTH, 0);
			mHeight = intent.getIntExtra(HEIGHT, 0);
			mTime = intent.getLongExtra(Media.DATE_TAKEN,
					System.currentTimeMillis());
			// finish() only schedules closing, so initAds below still runs for an Intent that
			// lacks either value.
			if (mUri == null || mFilePath == null) {
				finish();
			}
		}
		initAds();
	}

	/**
	 * Wires the views and listeners. onCreate calls it before reading the Intent, so no view setup
	 * depends on the picture.
	 */
	private void initControls() {
		ViewGroup root = (ViewGroup) this.findViewById(R.id.share_root);
		setFont(root);
		mBtnBack = (TextView) findViewById(R.id.share_back);
		mBtnBeautify = (Button) findViewById(R.id.btn_beautify);
		mBtnCamera = (Button) findViewById(R.id.btn_camera);
		mEditTag = (EditText) findViewById(R.id.editview_tag);
		mGridView = (GridView) findViewById(R.id.share_gridview);
		mBtnBack.setOnClickListener(this);
		mBtnBeautify.setOnClickListener(this);
		mBtnCamera.setOnClickListener(this);
		mTvLimit = (TextView) findViewById(R.id.limit_hint); //剩余可编辑的字符数
		String format = getResources().getString(
				R.string.share_edit_limit_text);
		String text = String.format(format, EDITTEXTLIMIT);
		mTvLimit.setText(text);
		mShareItemAdapter = new ShareItemAdapter(this);
		mGridView.setAdapter(mShareItemAdapter);
		mGridView.setOnItemClickListener(this);
		// The tag field is hidden when Util.isChinese() is true; its text is read only by the
		// Instagram and Twitter shares.
		if (Util.isChinese()) {
			findViewById(R.id.edit_tag_layout).setVisibility(View.GONE); // 编辑
		} else {
			findViewById(R.id.edit_tag_layout).setVisibility(View.VISIBLE); // 编辑
		}
		mIvBanner = (ImageView) findViewById(R.id.bottom_iv_layout);
		mIvBanner.setOnClickListener(this);
		mEditTag.addTextChangedListener(new TextWatcher() { //EditText的文字发生改变
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Recomputed on each change from the full field length, not from the change
				// counts, so a paste and a delete both give the right figure.
				int limit = EDITTEXTLIMIT - mEditTag.getText().length();
				String format = getResources().getString(
						R.string.share_edit_limit_text);
				String text = String.format(format, limit);
				mTvLimit.setText(text);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mYouDaoImage = (ImageView) findViewById(R.id.youdao_image);
	}

	@Override
	protected void onResume() {
		// Asks for a fresh feed ad on every resume, but only with a connected network and when the
		// online config value "ad2018" is "on". Otherwise the bottom image keeps what it last
		// showed.
		if(this.isNetworkAvailable() && MobclickAgent.getConfigParams(this, "ad2018").equals("on")) {
			initXingZheAdsView();
		}
		super.onResume();
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. Returns false when the connectivity
	 * service is missing or no network is connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager  manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo[] info = manager.getAllNetworkInfo();
		if (info!= null) {
			for(int i = 0; i < info.length; i++) {
				if(info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_back:
			StatApi.onEvent(mConfig.appContext, "button_click",
					"btn_share_back");
			finish();
			break;
		case R.id.btn_camera:
			onBtnCameraClick();
			break;
		case R.id.btn_beautify: {
			StatApi.onEvent(mConfig.appContext, "button_click",
					"btn_next_to_beautify");
			Intent intent = new Intent(this, GalleryActivity.class);
			// With CLEAR_TOP, an existing GalleryActivity in the task is brought forward and the
			// activities above it, this one included, are closed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		// Reached only while the bottom image has this click listener and no consuming touch
		// listener, that is, before an ad image is shown or after a fallback.
		case R.id.bottom_iv_layout:
			StatApi.onEvent(mConfig.appContext, "button_click",
					"btn_guanggao_ucamera");
			AppUtils.downloadUCamera(this);
			break;
		default:
			break;
		}
	}
	/**
	 * Builds the capture path as ORIGINAL_DIR/<millis>.jpg; a time of 1234567 ms gives
	 * "1234567.jpg". The camera app writes there through EXTRA_OUTPUT.
	 */
	private void onBtnCameraClick() {
		String fileName;
		long dateTaken;
		StorageUtil.ensureOSXCompatible();

		dateTaken = System.currentTimeMillis();

		fileName = String.format("%d", dateTaken);

		fileName = fileName + ".jpg";
		fileName = StorageUtil.ORIGINAL_DIR + "/" + fileName;
		// The camera output has its own Uri, so every share from this screen still sends the saved
		// picture in mUri; onActivityResult relies on mCameraUri being set.
		mCameraUri = Uri.fromFile(new File(fileName));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);

		try {
			// Only a missing camera app is caught, and it gives a failure toast. mCameraUri stays
			// set even then.
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showShortToast(mConfig.appContext,
					R.string.edit_operation_failure_tip);
		}
	}
	/**
	 * Request code matched in onActivityResult to pick out the camera result.
	 */
	private final int REQUEST_CAMERA = 0;
	/**
	 * Posts the error toast through mHandler and returns false, so the caller skips the share.
	 */
	private boolean checkNetWorkAvailable() {
		boolean network = com.melnetor.util.Util.isNetworkAvailable(this);
		if (!network) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showShortToast(ShareActivity.this,
							getString(R.string.common_network_error));
				}
			});
			return false;
		}
		return true;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ShareItem item = (ShareItem) mShareItemAdapter.getItem(position);
		int shareItemId = item.getId();
		String shareName = null;
		switch (shareItemId) {
		case 65537:
			if(checkNetWorkAvailable()) {
				QQ();
			}
			shareName = "QQ";
			break;
		case 65540:
			if(checkNetWorkAvailable()) {
				Sina();
			}
			shareName = "Sina";
			break;
		case 65538:
			if(checkNetWorkAvailable()){
				WeChat();
			}
			shareName = "Wechat";
			break;
		case 65539:
			if(checkNetWorkAvailable()) {
				WeChatFG();
			}
			shareName = "Moments";
			break;
		case 65544:
			if(checkNetWorkAvailable()) {
				Facebook();
			}
			shareName = "facebook";
			break;
		case 65554:
			if(checkNetWorkAvailable()) {
				Instagram();
			}
			shareName = "instagram";
			break;
		case 65545:
			if(checkNetWorkAvailable()) {
				Twitter();
			}
			shareName = "twitter";
			break;
		case 65552:
			if(checkNetWorkAvailable()) {
				More();
			}
			shareName = "Other";
			break;
		default:
			break;
		}
		StatApi.onEvent(mConfig.appContext, "share", shareName);
	}

	/**
	 * Sends mUri only to the QQ package. When QQ is not installed, a toast replaces the share.
	 */
	private void QQ() {
		if (com.melnetor.util.Util.isAppInstalled("com.tencent.mobileqq", this)) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
			shareIntent.setPackage("com.tencent.mobileqq");
			startActivity(shareIntent);
		} else {
			ToastUtil.showShortToast(this,
					getString(R.string.qq_notinstall_alert));
		}
	}

	private void Facebook() {
		if (com.melnetor.util.Util.isAppInstalled("com.facebook.katana", this)) {
			String appId = "YOUR_FACEBOOK_APP_ID";
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
			shareIntent.putExtra("com.facebook.platform.extra.APPLICATION_ID",
					appId);
			shareIntent.setPackage("com.facebook.katana");
			// The chooser shows only the Facebook package, because setPackage restricts the
			// wrapped Intent.
			startActivity(Intent.createChooser(shareIntent, "Share"));
		} else {
			ToastUtil.showShortToast(this,
					getString(R.string.facebook_notinstall_alert));
		}
	}

	private void Instagram() {
		if (com.melnetor.util.Util.isAppInstalled("com.instagram.android", this)) {
			// A null Editable becomes an empty tag, so the text is never "null#FilterCollage".
			String tag = (mEditTag.getText() == null ? ""
					: mEditTag.getText().toString());
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
			// The tag is joined directly to the hashtag: "sunset" becomes "sunset#FilterCollage".
			shareIntent.putExtra(Intent.EXTRA_TEXT, tag + "#FilterCollage");
			shareIntent.setPackage("com.instagram.android");
			startActivity(shareIntent);
		} else {
			ToastUtil.showShortToast(this,
					getString(R.string.instagram_notinstall_alert));
		}
	}

	/**
	 * Leaves the receiving app to the system, so there is no installed-app check here.
	 */
	private void More() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
		startActivity(shareIntent);
	}

	private void Twitter() {
		if (com.melnetor.util.Util.isAppInstalled("com.twitter.android", this)) {
			String tag = (mEditTag.getText() == null ? ""
					: mEditTag.getText().toString());
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
			// Unlike Instagram, a trailing space follows the hashtag: "sunset" becomes
			// "sunset#FilterCollage ".
			shareIntent.putExtra(Intent.EXTRA_TEXT, tag + "#FilterCollage "); 
			shareIntent.setPackage("com.twitter.android");
			startActivity(shareIntent);
		} else {
			ToastUtil.showShortToast(this,
					getString(R.string.twitter_notinstall_alert));
		}
	}

	/**
	 * Passes the file path rather than mUri, which is why onCreate requires both.
	 */
	private void WeChat() {
		WeChatTool.getInstance(this).Upload(mFilePath);
	}

	private void WeChatFG() {
		WeChatTool.getInstance(this).UploadFG(mFilePath);
	}

	private void Sina() {
		if (com.melnetor.util.Util.isAppInstalled("com.sina.weibo", this)) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
			shareIntent.setPackage("com.sina.weibo");
			startActivity(shareIntent);
		} else {
			ToastUtil.showShortToast(this,
					getString(R.string.text_not_installed_market_app));
		}
	}

	@Override
	public void finish() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress = null;
		}
		if (feeds != null) {
			feeds.removeAdListener(this);
			feeds = null;
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CAMERA: {
			// The captured file at mCameraUri is handed to CropActivity. A cancelled capture leaves
			// this screen as it is.
			if (resultCode == Activity.RESULT_OK && mCameraUri != null) {
				Intent intent = new Intent();
				intent.setData(mCameraUri);
				intent.setClass(mConfig.appContext, CropActivity.class);
				startActivity(intent);
				return;
			}
			break;
		}
		default:
			// Other request codes are ignored.
			return;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the dialog, the banner view and the feed listener. Each guard lets this run
		// even if finish() already cleared them.
		super.onDestroy();
		if (mYoudaoDialog != null && mYoudaoDialog.isShowing()) {
			mYoudaoDialog.dismiss();
			mYoudaoDialog = null;
		}
		// The banner ad view and the feed ad listener are released together with the activity.
		AdUtils.destory(mGdtBannerView);
		if (feeds != null) {
			feeds.removeAdListener(this);
			feeds = null;
		}
	}
	protected BannerView mGdtBannerView = null;
	/**
	 * Loads the banner once per activity instance; onDestroy hands the view back to AdUtils.
	 */
	protected void initAds() {
		mGdtBannerView = AdUtils.loadBannerAds(this, "YOUR_GDT_BANNER_ID");
	}
	/**
	 * Requests a feed ad to show in the bottom banner.
	 */
	private void initXingZheAdsView() {
		// Detaches the previous request's listener first, so repeated resumes leave only the
		// newest ZXFFeeds registered. The same params map goes to both the constructor and
		// requestFeeds.
		if (feeds != null) {
			feeds.removeAdListener(this);
			feeds = null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mid", "YOUR_FEEDS_PLACEMENT_ID");

		feeds = new ZXFFeeds(params);
		feeds.registAdListener(this);
		feeds.requestFeeds(params);

	}
	@Override
	public void onReceiveAdvertise(String placementId, final List<ZXFAD> zxfads) {
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (zxfads != null && zxfads.size() > 0
						&& zxfads.get(0) != null
						&& !TextUtils.isEmpty(zxfads.get(0).getImageUrl())) {
					Log.e("adfeed", "===setting==Success=====");

					final ZXFAD zxfad = zxfads.get(0);
					Log.e("adfeed", "setting uril========" + zxfad.getImageUrl());
					// Glide.with rejects a destroyed activity, so a reply that arrives after
					// destruction is dropped. isDestroyed needs API 17, hence the NewApi
					// suppression.
					if (ShareActivity.this.isDestroyed()) {
						return;
					}
					Glide.with(ShareActivity.this)
							.load(zxfad.getImageUrl())
							.listener(new RequestListener<String, GlideDrawable>() {
								@Override public boolean onException(Exception e, String mode, Target<GlideDrawable> target, boolean isFirstResource) {
									// 显示自己的图片
									mIvBanner.setImageResource(R.drawable.share_bottom_bg);
									mIvBanner.setOnTouchListener(null);
									mIvBanner.setOnClickListener(ShareActivity.this);
									// Returning true keeps Glide from putting its own (null)
									// error drawable over the fallback image.
									return true;
								}

								@Override public boolean onResourceReady(GlideDrawable resource, String mode, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
									// 曝光申请
									zxfad.exposureAdOpen(mIvBanner);

									// Returning true consumes every touch, so once an ad image is
									// shown, taps go to the ad's onClick instead of the banner's
									// click listener.
									// The down point is kept until the matching up event.
									final Point[] points = new Point[2];
									mIvBanner.setOnTouchListener(new View.OnTouchListener() {
										@Override public boolean onTouch(View v, MotionEvent event) {
											int action = event.getAction();
											if (action == MotionEvent.ACTION_DOWN) {
												points[0] = new Point((int) event.getX(),
														(int) event.getY());
											} else if (action == MotionEvent.ACTION_UP) {
												points[1] = new Point((int) event.getX(),
														(int) event.getY());
												// The ad gets both the press point and the release
												// point in view coordinates.
												zxfad.onClick(points);
											}
											return true;
										}
									});
									// Returning false lets Glide place the loaded image into
									// mIvBanner.
									return false;
								}
							})
							.into(mIvBanner);
				} else {
					Log.e("adfeed", "==setting==Fail=======");
					// No usable ad was returned, so the banner is reset the same way as on a load
					// failure.
					mIvBanner.setImageResource(R.drawable.share_bottom_bg);
					mIvBanner.setOnTouchListener(null);
					mIvBanner.setOnClickListener(ShareActivity.this);
				}
			}
		});
	}
}
