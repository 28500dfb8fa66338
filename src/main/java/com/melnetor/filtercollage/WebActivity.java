/*
 * Shows the page whose address comes in the "url" extra, with JavaScript enabled, and closes at
 * once when the extra is missing. The back control steps back through the page history and closes
 * the screen only when no history is left.
 */
package com.melnetor.filtercollage;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebActivity extends BaseActivity {
	public static final String INTENT_EXTRA_URL = "url";
	static final String URL = "http://promo.example/active/gift/index.html?type=015";
	private WebView mWebView = null;
	private TextView mTextViewBack = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_webview_activity);
		mWebView = (WebView) findViewById(R.id.webview);
		// JavaScript is turned on before any page loads, so the first page already runs its
		// scripts.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mTextViewBack = (TextView) findViewById(R.id.webview_set_button_cancel);
		mTextViewBack.setOnClickListener(mListener);
		String url = getIntent().getStringExtra(INTENT_EXTRA_URL);
		if (url == null) {
			finish();
		} else {
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// A load error posts two messages to the base class handler: 4100 with the
					// network error string as arg1, then 4098.
					Message.obtain(mHandler, 4100,
							R.string.common_network_error, 0).sendToTarget();
					mHandler.sendEmptyMessage(4098);
				}
			});
			Log.d("WebAct", url);
			mWebView.loadUrl(url);
		}
	}

	private OnClickListener mListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.webview_set_button_cancel:
				// Goes back within the WebView history first, and finishes only when there is
				// nothing left to go back to.
				if (mWebView != null && mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
				break;
			default:
				break;
			}
		}
	};
}
