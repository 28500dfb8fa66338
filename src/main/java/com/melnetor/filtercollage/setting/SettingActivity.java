/*
 * SettingActivity is the settings screen with five touchable rows: watermark toggle, feedback,
 * update check, share and store rating. onCreate starts an update query, wires each row to a touch
 * listener chosen by its position, and sets two badges. The update badge shows when a cached
 * update response has an update. The feedback badge shows from a "dev_reply" flag kept in the
 * umeng_fb preferences, or after a feedback sync returns developer replies. The update dialog is
 * rebuilt from mConfig.mUpdateResponeInfo each time it is shown, so its text follows the latest
 * response.
 */
package com.melnetor.filtercollage.setting;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.BaseActivity;
import com.melnetor.filtercollage.R;
import com.melnetor.stat.StatApi;
import com.melnetor.util.ManifestUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;

public class SettingActivity extends BaseActivity
{
	private static final String PREFERENCE_NAME = "umeng_fb";
	private Dialog mDialog;
	private ImageView mWaterMarkView;
	/**
	 * These four arrays are parallel. Position i in mLayoutId and mImageId describes the same row,
	 * and i is also the case number handled in getTouchListener, so all must keep length 5 and the
	 * same order.
	 */
	private RelativeLayout mLayouts[] = new RelativeLayout[5];
	private ImageView mNextImage[] = new ImageView[5];
	private int[] mLayoutId = { 
			R.id.watermark_rl, 
			R.id.feedback_rl,
			R.id.check_version_rl,
			R.id.friend_rl, 
			R.id.score_rl };
	private int[] mImageId = { 
			R.id.watermark_image, 
			R.id.feedback_image, 
			R.id.check_image, 
			R.id.recommend_image, 
			R.id.score_image };

	private ImageView checkImage;
	private boolean isQuality;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_setting_activity);
		UmengUpdateAgent.update(this);

		checkImage = (ImageView) findViewById(R.id.new_check_image);
		// Hidden until an update response with hasUpdate is known. That happens either from the
		// cached response checked below or from the listener in checkUpdate.
		checkImage.setVisibility(View.GONE);

		// 当前版本
		TextView versionTxt = (TextView) findViewById(R.id.set_version_txt);
		versionTxt.setText(this.getString(R.string.update_version) + ManifestUtil.getVersionName(this));

		RelativeLayout view = (RelativeLayout) findViewById(R.id.setting_main_view);
		setFont(view);

		findViewById(R.id.set_button_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		mWaterMarkView = (ImageView) findViewById(R.id.watermark_image);
		// The switch icon mirrors the stored watermark flag. Row 0 flips that flag and redraws
		// this icon.
		mWaterMarkView.setImageResource(mConfig.isHelpViewOn(AppConfig.SP_KEY_SET_WATERMARSK) ? R.drawable.setting_switch_on : R.drawable.setting_switch_off);

		for (int i = 0; i < mLayouts.length; i++)
		{
			mLayouts[i] = (RelativeLayout) findViewById(mLayoutId[i]);
			mNextImage[i] = (ImageView) findViewById(mImageId[i]);
			mLayouts[i].setOnTouchListener(getTouchListener(i, mLayouts[i], mNextImage[i]));
		}

		// A response cached in mConfig by an earlier check lights the badge without a new request.
		if (mConfig.mUpdateResponeInfo != null && mConfig.mUpdateResponeInfo.hasUpdate == true)
		{
			checkImage.setVisibility(View.VISIBLE);
		}

		fbCheckImage = (ImageView) findViewById(R.id.feedback_new_check_image);
		preference = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		editor = preference.edit();

		// Once the flag is stored as true, the sync is skipped and the badge stays until the
		// feedback row clears it.
		Boolean bDevReply = preference.getBoolean("dev_reply", false);
		if (bDevReply)
		{
			fbCheckImage.setVisibility(View.VISIBLE);
		}
		else
		{
			fbCheckImage.setVisibility(View.GONE);
			if (isNetworkAvailable(this))
			{
				agent = new FeedbackAgent(SettingActivity.this);
				agent.getDefaultConversation().sync(new Conversation.SyncListener()
				{
					@Override
					public void onReceiveDevReply(List<DevReply> reply)
					{
						// Any non-empty reply list both shows the badge and persists the flag, so
						// later openings skip the sync.
						if (reply != null && !reply.isEmpty())
						{
							fbCheckImage.setVisibility(View.VISIBLE);
							editor.putBoolean("dev_reply", true);
							editor.commit();
						}
					}

					@Override
					public void onSendUserReply(List<Reply> replys)
					{
					}
				});
			}
		}

		// Built here so it exists before showUpdateDialog, which requires a non-null mDialog and
		// rebuilds it before showing.
		initUpdateDialog();
	}

	private void checkVersion()
	{
		// A visible badge means a cached response already reports an update, so the dialog is
		// shown without asking the server again.
		if (checkImage.getVisibility() == View.VISIBLE)
		{
			showUpdateDialog();
		}
		else
		{
			checkUpdate();
		}
	}

	/** 手动检查版本更新 */

	public void checkUpdate()
	{
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// Auto popup is off, so the result reaches the user only through this listener. The
		// listener stores the response and either shows the dialog or a toast.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
		{
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo)
			{
				// Status 0 with a non-null response is the only path that can open the dialog. A
				// "no update" answer and a failed check both show the same update_info_1 toast.
				if (updateStatus == 0 && updateInfo != null)
				{
					mConfig.mUpdateResponeInfo = updateInfo;
					if (mConfig.mUpdateResponeInfo != null)
					{
						if (mConfig.mUpdateResponeInfo.hasUpdate)
						{
							checkImage.setVisibility(View.VISIBLE);
							showUpdateDialog();
						}
						else
						{
							ToastUtil.showShortToast(mConfig.appContext, R.string.update_info_1);
						}
					}
					else
					{
						ToastUtil.showShortToast(mConfig.appContext, R.string.update_info_1);
					}
				}
				else
				{
					ToastUtil.showShortToast(mConfig.appContext, R.string.update_info_1);
				}
			}
		});
	}

	private void initUpdateDialog()
	{
		mDialog = new Dialog(this, R.style.Theme_dialog);
		mDialog.setContentView(R.layout.dialog_update);
		if (mConfig.mUpdateResponeInfo != null)
		{
			((TextView) mDialog.findViewById(R.id.update_version)).setText(mConfig.mUpdateResponeInfo.version); // 设置版本号
			((TextView) mDialog.findViewById(R.id.update_exitor)).setText(mConfig.mUpdateResponeInfo.updateLog);// 设置更新汇总
		}
		mDialog.findViewById(R.id.cancel_image).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeDialog(mDialog);
			}
		});

		mDialog.findViewById(R.id.dialog_rightbutton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeDialog(mDialog);
				doUpdate();
			}
		});

		// Touches outside the dialog do not close it; only the cancel and confirm buttons do.
		mDialog.setCanceledOnTouchOutside(false);
	}

	private void showUpdateDialog()
	{
		// initUpdateDialog replaces mDialog with a fresh dialog, so the version and log text come
		// from the current mConfig.mUpdateResponeInfo.
		if (mDialog != null && !mDialog.isShowing())
		{
			initUpdateDialog();
			mDialog.show();
		}
	}

	private void closeDialog(Dialog dialog)
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}

	private void doUpdate()
	{
		if (!Util.isNetworkAvailable(mConfig.appContext))
		{
			ToastUtil.showShortToast(SettingActivity.this, R.string.common_network_error);
		}
		else
		{
			// Starts the download of the stored response, so it relies on a response having been
			// received.
			UmengUpdateAgent.startDownload(SettingActivity.this, mConfig.mUpdateResponeInfo);
		}
	}

	private FeedbackAgent agent;
	private ImageView fbCheckImage;
	private SharedPreferences preference;
	private SharedPreferences.Editor editor;

	private View.OnTouchListener getTouchListener(final int index, final RelativeLayout layout, final ImageView imageView)
	{
		return new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN)
				{
					// Pressed and released rows swap background colours. Row 0 keeps its switch
					// icon, so only rows 1 to 4 swap the arrow image.
					layout.setBackgroundColor(Color.parseColor("#6d7e8e"));
					if (index > 0)
					{
						imageView.setImageResource(R.drawable.set_go_pressed);
					}
				}
				else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
				{
					layout.setBackgroundColor(Color.parseColor("#4b5d6b"));
					if (index > 0)
					{
						imageView.setImageResource(R.drawable.set_go_normal);
					}

					// Actions run only on ACTION_UP. A cancelled gesture restores the look but
					// triggers nothing.
					if (action == MotionEvent.ACTION_UP)
					{
						String name = "";
						switch (index)
						{
						case 0:
							boolean isWater = mConfig.isHelpViewOn(AppConfig.SP_KEY_SET_WATERMARSK);
							isWater = isWater ? false : true;
							mConfig.setHelpViewOn(AppConfig.SP_KEY_SET_WATERMARSK, isWater);
							mWaterMarkView.setImageResource(isWater ? R.drawable.setting_switch_on : R.drawable.setting_switch_off);
							name = "btn_setting_waterMark";
							break;
						case 1:
							if (isNetworkAvailable(SettingActivity.this))
							{
								// Opening feedback clears the stored flag and hides the badge, so
								// the next onCreate syncs again.
								editor.putBoolean("dev_reply", false);
								editor.commit();

								FeedbackAgent feedbackAgent = new FeedbackAgent(SettingActivity.this);
								feedbackAgent.startFeedbackActivity();
								fbCheckImage.setVisibility(View.GONE);
							}
							else
							{
								ToastUtil.showToast(SettingActivity.this, Toast.LENGTH_SHORT, R.string.common_network_error);
							}
							name = "btn_setting_feedback";
							break;
						case 2:
							if (Util.isNetworkAvailable(SettingActivity.this))
							{
								// Hiding the badge first means checkVersion takes its checkUpdate
								// branch from this row, forcing a fresh server check.
								if (checkImage.getVisibility() == View.VISIBLE)
								{
									checkImage.setVisibility(View.GONE);
								}
								checkVersion();
							}
							else
							{
								ToastUtil.showToast(SettingActivity.this, Toast.LENGTH_SHORT, R.string.common_network_error);
							}
							name = "btn_setting_check_update";
							break;
						case 3:
							name = "btn_setting_share_friend";
							shareToFriend();
							break;
						case 4:
							if (Util.isNetworkAvailable(SettingActivity.this))
							{
								try
								{
									// The market: URI opens the store page for this app's package.
									// Without a store app, startActivity throws
									// ActivityNotFoundException, which is shown as a toast.
									Uri uri = Uri.parse("market://details?id=" + getPackageName());
									Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(goToMarket);
								}
								catch (ActivityNotFoundException e)
								{
									Toast.makeText(SettingActivity.this, R.string.text_not_installed_market_app, Toast.LENGTH_SHORT).show();
								}
							}
							else
							{
								ToastUtil.showToast(SettingActivity.this, Toast.LENGTH_SHORT, R.string.common_network_error);
							}
							name = "btn_setting_score";
							break;
						}
						// Each release on a row logs a button_click event tagged with that row's
						// name.
						StatApi.onEvent(SettingActivity.this, "button_click", name);
					}
				}
				// Every event is consumed, which keeps later events of the gesture, including
				// ACTION_UP, coming to this listener after ACTION_DOWN.
				return true;
			}
		};
	}

	private void shareToFriend()
	{
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_share_subject));
		it.putExtra(Intent.EXTRA_TEXT, getString(R.string.setting_share_text));
		startActivity(Intent.createChooser(it, getString(R.string.setting_share_title)));
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when there is no
	 * ConnectivityManager, no info array, or no connected entry.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void onDestroy()
	{
		// The dialog is dismissed and dropped before the activity goes away, so its window does
		// not outlive the activity.
		if (mDialog != null)
		{
			closeDialog(mDialog);
			mDialog = null;
		}
		super.onDestroy();
	}
}
