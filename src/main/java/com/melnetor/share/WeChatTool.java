package com.melnetor.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melnetor.filtercollage.R;
import com.melnetor.util.ToastUtil;

import java.io.File;

/**
 * 微信分享: hands a picture or a page to the WeChat app's own share screens by intent (friend
 * chat or moments); when WeChat is missing it says so.
 */
public class WeChatTool {
	private static final String PACKAGE_WECHAT = "com.tencent.mm";
	private static final String UI_FRIEND = "com.tencent.mm.ui.tools.ShareImgUI";
	private static final String UI_MOMENTS = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

	private static WeChatTool sInstance = null;
	private Context mContext;

	private WeChatTool(Context context) {
		mContext = context.getApplicationContext();
	}

	public static WeChatTool getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WeChatTool(context);
		}
		return sInstance;
	}

	/** 分享图片给好友 */
	public void Upload(String path) {
		send(UI_FRIEND, Uri.fromFile(new File(path)), null);
	}

	/** 分享图片到朋友圈 */
	public void UploadFG(String path) {
		send(UI_MOMENTS, Uri.fromFile(new File(path)), null);
	}

	/**
	 * 分享网页到朋友圈: the thumbnail resource goes as the picture, the title and url as the text.
	 */
	public void UploadFGWebpage(int thumbRes, String title, String url) {
		Uri thumb = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + thumbRes);
		send(UI_MOMENTS, thumb, title + " " + url);
	}

	private void send(String activity, Uri image, String text) {
		if (!AppUtils.isAppInstalled(PACKAGE_WECHAT, mContext)) {
			ToastUtil.showShortToast(mContext, R.string.wechat_notinstall_alert);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(new ComponentName(PACKAGE_WECHAT, activity));
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, image);
		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
