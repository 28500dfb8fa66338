package com.melnetor.filtercollage.editor;

import android.content.Context;
import android.view.View;

import com.melnetor.util.DebugUtil;

/**
 * OnClickListener 防多次点击
 *
 */
public abstract class DMOnClickListener implements View.OnClickListener {

	private static final boolean DEBUG = false;
	private Context context;

	public DMOnClickListener(Context context) {
		setContext(context);
	}

	@Override
	public void onClick(View v) {
		try {
			// The subclass handler runs only when isRepeatTooShort returns false, and any
			// Exception from the check or the handler is caught and logged here.
			if (!RepeatTimeUtils.getInstance().isRepeatTooShort()) {
				onSingleClick(v);
			}
		} catch (Exception e) {
			DebugUtil.logE("DMOnClickListener", "click handler failed", e);
		}
	}

	/**
	 * 子类实现此方法，可方便在调用者地方获取context
	 */
	public abstract void onSingleClick(View v);

	/**
	 * 设置 context 可获得调用者的 context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
