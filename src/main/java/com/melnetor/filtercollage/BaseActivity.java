/*
 * Base screen that every activity extending it inherits. onCreate records the display size into
 * the shared AppConfig, creates the message handler and loads the asset font. The stat calls wrap
 * pause and resume. Starts that go through startActivityForResult play a slide animation.
 * Background work can post to mHandler to start activities, finish, show toasts or end a
 * keep-screen-on period. The screen-on helpers cancel the pending clear message before changing
 * the window flag, so only one timer is ever outstanding.
 */
package com.melnetor.filtercollage;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.filtercollage.editor.EditorActivity;
import com.melnetor.stat.StatApi;
import com.melnetor.util.DebugUtil;
import com.melnetor.util.ToastUtil;

import java.lang.ref.WeakReference;

public class BaseActivity extends FragmentActivity {
	private static final String TAG = "BaseActivity";
	protected Typeface mFont = null;
	protected AppConfig mConfig = AppConfig.getInstance();
	public BaseHandler mHandler = null;
	/**
	 * 2 × 60 × 1000 = 120000 ms.
	 */
	private static final int SCREENON_DELAY = 2 * 60 * 1000; // 2 minutes	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Display disp = getWindowManager().getDefaultDisplay(); 	
		mConfig.screenWidth = disp.getWidth();
		mConfig.screenHeight = disp.getHeight();
		// mHandler exists only after onCreate, so the screen-on helpers must not run before it.
		mHandler = new BaseHandler(this);
		mFont = Typeface.createFromAsset(getAssets(), "CenturyGothic.TTF");
	}
	
	@Override
	protected void onPause() {
		StatApi.onPause(this);
		super.onPause();
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatApi.onResume(this);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	public void finishWithoutAnim() {
		super.finish();
	}
	
	/**
	 * Calls the superclass directly to skip this class's override, so no slide transition plays. A
	 * request code of -1 means no result is returned.
	 */
	public void startActivityWithoutAnim(Intent i) {
		super.startActivityForResult(i, -1);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);//启动activity
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	/**
	 * Message codes: 4097 needs an Intent in obj and the request code in arg1. 4100 requires a
	 * nonzero arg1, and an arg2 of 0 becomes Toast.LENGTH_SHORT. Unknown codes are logged and
	 * asserted.
	 */
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 4097: // start activity for result
		{
			Intent i = (Intent)msg.obj;
			startActivityForResult(i, msg.arg1);
		}			
			break;
		case 4098: // finish activity
			finish();
			break;	
		case 4099: // clear keep-screen-on
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		
		case 4100: // show toast
			DebugUtil.ASSERT(msg.arg1!=0);
			if(msg.arg2==0){msg.arg2 = Toast.LENGTH_SHORT;}
			ToastUtil.showToast(mConfig.appContext, msg.arg2, msg.arg1);
			break;
		default:
			DebugUtil.logE(TAG, "invalaid message %d", msg.what);
			DebugUtil.ASSERT(false);
			break;
		}
	}
	
	/**
	 * Holds the activity weakly, so delayed messages such as the two-minute 4099 do not keep a
	 * finished activity alive; messages arriving after it is collected are dropped.
	 */
	public static class BaseHandler extends Handler {
        private WeakReference<BaseActivity> mRefActivity = null;
        
        public BaseHandler(BaseActivity activity) {
            mRefActivity = new WeakReference<BaseActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = mRefActivity.get();
            if (activity != null) {
            	activity.handleMessage(msg);
            }
        }
    }
	
	protected void resetScreenOn() {		
		// Cancels any scheduled clear as well, so a pending timer cannot act later.
		mHandler.removeMessages(4099);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	protected void keepScreenOn() {
		// Removing the pending clear keeps the flag on indefinitely, until resetScreenOn or a
		// later keepScreenOnAwhile.
		mHandler.removeMessages(4099);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	protected void keepScreenOnAwhile() {
		// Removing first means repeated calls restart the two-minute window instead of queuing
		// several clears.
		mHandler.removeMessages(4099);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mHandler.sendEmptyMessageDelayed(4099, SCREENON_DELAY);
	}

	/**
	 * Passes the URI as the intent data and isHome as the from_home extra; requires
	 * mConfig.appContext to be set.
	 */
	protected void jumpToEdit(Uri uri, boolean isHome){
		Intent intent = new Intent();
		intent.setData(uri);
		intent.putExtra("from_home", isHome);
		intent.setClass(mConfig.appContext, EditorActivity.class);
        startActivity(intent);
	}
	
	/**
	 * Walks the view tree recursively, applying mFont to every TextView (EditText and Button are
	 * TextView subclasses) and descending into nested groups. Any exception is printed and ends
	 * the walk.
	 */
	protected void setFont(ViewGroup group) {
		try {
			int count = group.getChildCount();
			View v;
			for (int i = 0; i < count; i++) {
				v = group.getChildAt(i);
				if (v instanceof TextView || v instanceof EditText|| v instanceof Button) {
					((TextView) v).setTypeface(mFont);
				} else if (v instanceof ViewGroup) {
					setFont((ViewGroup) v);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
