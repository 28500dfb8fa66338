/*
 * Builds the filter editor's bottom panel around an EditorFilterBottomView and switches it between
 * a collage (mask) mode and a single-filter mode with paired slide animations. Entering single
 * mode goes through setChangeSinleFilterView, which starts mCollageOutAnim; that animation's start
 * launches mSingleInAnim, so both panels move together. Leaving goes through startCollageInAnim,
 * which starts mSingleOutAnim, whose start launches mCollageInAnim. mHandler and mListeren are
 * handed to the bottom view, so its adapter clicks and percent changes come back here. The
 * isSingelFilter flag is the shared state that picks the help key and the back-step branch.
 */
package com.melnetor.filtercollage.editor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.resource.MaskCategory;
import com.melnetor.filtercollage.resource.MaskFactory;
import com.melnetor.stat.StatApi;
import com.melnetor.util.Util;

public class EditorViewMainFilter extends EditorViewBase {	
	
	/**
	 * True while in single-filter mode: set on the first setChangeSinleFilterView call, cleared in
	 * initControl and startCollageInAnim.
	 */
	public boolean isSingelFilter;
	
	public EditorFilterBottomView mFilterView;
	
	/**
	 * The single-filter pair uses 1.0f and the collage pair -1.0f as their first two arguments, so
	 * the two panels move from opposite sides.
	 */
	private Animation mCollageInAnim;
	private Animation mCollageOutAnim;
	
	private Animation mSingleInAnim;
	private Animation mSingleOutAnim;
	
	public EditorViewMainFilter(Context context) {
		super(context);
		
		initControl();
	}
	
	public EditorViewMainFilter(Context context,AttributeSet attrs) {
		super(context,attrs);
		
		initControl();
	}
	
	/**
	 * mListeren and mHandler are field initializers, which run after super() and before this body,
	 * so both are non-null when passed to the bottom view here.
	 */
	private void initControl() {
		
		inflate(getContext(), R.layout.editor_panel_main_bottom, mPanelBottom);
		RelativeLayout loadLayout = (RelativeLayout)findViewById(R.id.load_filter_view);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		mFilterView = new EditorFilterBottomView(getContext(),mListeren,mHandler,mDispView);
		loadLayout.addView(mFilterView.view,params);
		
		isSingelFilter = false;
		
		int time = 350;
		
		mSingleInAnim = Util.createRelativeTranslateAnim(1.0f, 0, 0, 0, time);
		mSingleInAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				mFilterView.mLoadSingleCateLayout.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		// Hides the filter item list and shows the single-filter layer before it slides; when
		// done, hides the mask view and reselects the category of the current filter.
		mCollageOutAnim = Util.createRelativeTranslateAnim(0, -1.0f, 0, 0, time);
		mCollageOutAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				mFilterView.mLoadMaskView.setVisibility(View.VISIBLE);
				mFilterView.mLoadFilterView.setVisibility(View.VISIBLE);
				mFilterView.mLoadFilterItemLayout.setVisibility(View.GONE);
				mFilterView.mLoadFilterView.startAnimation(mSingleInAnim);
			}

			public void onAnimationRepeat(Animation animation) {
				
			}

			public void onAnimationEnd(Animation animation) {
				mFilterView.mLoadMaskView.setVisibility(View.GONE);
				refushSingleCateView();
			}
		});
		
		mCollageInAnim = Util.createRelativeTranslateAnim(-1.0f, 0, 0, 0, time);
		mCollageInAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				mFilterView.mLoadMaskView.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
				
			}

			public void onAnimationEnd(Animation animation) {

			}
		});
		
		// Reverse of mCollageOutAnim: it brings the mask view back in, then hides the filter layer
		// and the percent view once it has slid out.
		mSingleOutAnim = Util.createRelativeTranslateAnim(0, 1.0f, 0, 0, time);
		mSingleOutAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				mFilterView.mLoadFilterView.setVisibility(View.VISIBLE);
				mFilterView.mLoadMaskView.setVisibility(View.VISIBLE);
				mFilterView.mLoadMaskView.startAnimation(mCollageInAnim);
			}

			public void onAnimationRepeat(Animation animation) {
				
			}

			public void onAnimationEnd(Animation animation) {
				mFilterView.mLoadFilterView.setVisibility(View.GONE);
				mFilterView.HidePercentView(false,false);
			}
		});
	}
	
	public void showBasicHelpView() {
		if (mConfig.isHelpViewOn(AppConfig.SP_KEY_MASK_BASIC)) {
			mPanelOverlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reset and change both put a message in mPercentTxt, change the display, then post 28673
	 * after 1000 so the text is pushed off a second later.
	 */
	private FilterItemListeren mListeren = new FilterItemListeren() {

		@Override
		public void onResetClick(int position) {
			setPercentClearAnim(getResources().getString(R.string.toast_reset_msg));
			mDispView.reset();
			mHandler.sendEmptyMessageDelayed(28673, 1000);
			StatApi.onEvent(getContext(), "button_click", "btn_editor_mask_reset");
		}

		@Override
		public void onChangeClick(int position) {
			setPercentClearAnim(getResources().getString(R.string.toast_change_msg));
			mDispView.shuffleFilters();
			mHandler.sendEmptyMessageDelayed(28673, 1000);
			StatApi.onEvent(getContext(), "button_click", "btn_editor_mask_random");
		}

		@Override
		public void onLockClick(int position) {
			mFilterView.showLockDialog(position);
		}
		
	};
	
	/**
	 * Picks the help key: single mode always uses the strength key, collage type 0 the basic key,
	 * types 1 to 3 the other key. Any other type stores nothing.
	 */
	@Override
	protected void setHelpViewVisible(boolean isShow) {
		int type = mFilterView.mCollageCurrType;
		
		if (isSingelFilter)
			type = 0;
		
		switch (type) {
		case 0:
			if (isSingelFilter) {
				mConfig.setHelpViewOn(AppConfig.SP_KEY_MASK_STRENGTH, isShow);
			} else {
				mConfig.setHelpViewOn(AppConfig.SP_KEY_MASK_BASIC, isShow);
			}
			break;
		case 1:
		case 2:
		case 3:
			mConfig.setHelpViewOn(AppConfig.SP_KEY_MASK_OTHER, isShow);
			break;
		}
	}
	
	/**
	 * Clears the single flag first so refushCollageCateView and later help-key choices see collage
	 * mode.
	 */
	public void startCollageInAnim() {
		
		isSingelFilter = false;
		refushCollageCateView();
		mNameTxtView.setText("");
		
		showEditorFilterTopView(false);
		
		mFilterView.mLoadFilterView.startAnimation(mSingleOutAnim);
	}

	/**
	 * The first call enters single mode after saving the display state. Later calls act as a back
	 * step, choosing one of three branches from the bottom view's visibility state.
	 */
	@Override
	protected void setChangeSinleFilterView() {
		if (!isSingelFilter) {
			isSingelFilter = true;
			mDispView.save();
			
			mFilterView.mLoadMaskView.startAnimation(mCollageOutAnim);
			
			showEditorFilterTopView(true);
			
			mNameTxtView.setText(getResources().getString(R.string.title_single_edit));
		} else {

			// Percent slot 4, or an item list showing without its percent or strength view,
			// returns to the category list.
			if (mFilterView.mCurrPercent == 4 || (mFilterView.mLoadFilterItemLayout.getVisibility() == View.VISIBLE && (mFilterView.mLoadPercentLayout.getVisibility() == View.GONE || mFilterView.mPercentStrengthView.getVisibility() == View.GONE))) {
				// close the percent view and go back to the category list
				mPercentTxt.setVisibility(View.GONE);
				mPercentTxt.clearAnimation();
				mFilterView.HidePercentView(false,false);
				mFilterView.mLoadSingleCateLayout.setVisibility(View.VISIBLE);
				mFilterView.mLoadSingleCateLayout.startAnimation(mFilterView.mAlphaInAnim);
				mFilterView.isCate = true;
				mHandler.sendEmptyMessage(2);
				mFilterView.mLoadFilterItemLayout.setVisibility(View.GONE);
				refushSingleCateView();
			} else if (mFilterView.mCurrPercent > 0 && mFilterView.mCurrPercent < 4 && mFilterView.mLoadPercentLayout.getVisibility() == View.VISIBLE) {
				mFilterView.showPercentView(mFilterView.mCurrPercent,true,true);
			} else if (mFilterView.mSingleCurrType == 0 && mFilterView.mLoadSingleCateLayout.getVisibility() == View.VISIBLE && mFilterView.mLoadFilterItemLayout.getVisibility() == View.GONE) {
				refushSingleCateView();
			}
		}
		
	}
	
	@Override
	protected void setSelectSinleFilterView() {

	}
	
	/**
	 * Finds the collage path's position in the current mask category by exact match. For example,
	 * if the path equals the third mask path, the index is 2. With no match, nothing is refreshed.
	 */
	public void refushCollageCateView() {
		
		String path = mFilterView.mFilterCateItemAdapter.mCollagePath;
		int type = mFilterView.mCollageCurrType;
		int index = -1;
		MaskCategory maskCategory = MaskFactory.getMasks(type);
		String[] pathGoup = maskCategory.getMaskPaths();
		int size = pathGoup.length;
		
		for (int i=0; i<size; i++) {
			if (path.equals(pathGoup[i])) {
				index = i;
				break;
			}
		}
		
		if (index > -1)
			mFilterView.refreshSingleFilterCate(index,false);
	}
	
	/**
	 * Uses the current filter's root, or the first category path when there is no filter. The
	 * first category path contained in it wins, so the order of mFitlerCatePath matters.
	 */
	public void refushSingleCateView() {
		
		String path = "";
		if (mDispView.getFilter() != null) {
			path = mDispView.getFilter().mRoot;
		} else {
			path = mConfig.mFitlerCatePath[0];
		}
		String[] catePaths = mConfig.mFitlerCatePath;
		mFilterView.mFilterCateItemAdapter.setSelectIndex(path,false);
		int index = -1;
		for (int i=0; i<catePaths.length; i++) {
			if (path.contains(catePaths[i])) {
				index = i;
				break;
			}
		}
		if (index > -1) {
			mFilterView.refreshSingleFilterCate(index,true);
		}
		
	}

	/**
	 * Indexed by mCurrPercent-1. With mCurrPercent 2 and arg1 40, message 3 shows the brightness
	 * string followed by ":40%".
	 */
	private int[] mAdjustRes = {
			R.string.text_contrast,
			R.string.text_brightness,
			R.string.text_saturation,
			R.string.text_strength
	};

	/**
	 * Handles percent text (3, 28673 to 28675) and top panel visibility (6, 7). Message 5 shows
	 * help only for collage types 1 to 3 while their help key is on.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if (mFilterView.mCurrPercent > 0)
				{
					mPercentTxt.setVisibility(View.VISIBLE);
					String value = getResources().getString(mAdjustRes[mFilterView.mCurrPercent-1])+":"+msg.arg1+"%";
					mPercentTxt.setText(value);
				}
				break;
			case 5:
				switch (mFilterView.mCollageCurrType) {
				case 1:
				case 2:
				case 3:
					if (mConfig.isHelpViewOn(AppConfig.SP_KEY_MASK_OTHER))
						setHelpImage();
					break;
				}
				break;
			case 6:
				mPanelTop.setVisibility(View.VISIBLE);
				break;
			case 7:
				mPanelTop.setVisibility(View.INVISIBLE);
				break;
			case 28673:
				if (mPercentTxt.getVisibility() == View.VISIBLE)
					startPercentPushOnAnim();
				break;
			case 28674:
				mPercentTxt.clearAnimation();
				break;
			case 28675:
				mPercentTxt.setVisibility(View.GONE);
				break;
			}
		}

	};
	
	/**
	 * Drops any pending push-off so repeated taps restart the 1000 delay. The listener is detached
	 * while the text's animation is cleared, then reattached so later animations use it again.
	 */
	private void setPercentClearAnim(String msg) {
		mHandler.removeMessages(28673);
		mPercentAnim.setAnimationListener(null);
		mPercentTxt.clearAnimation();
		mPercentTxt.setVisibility(View.VISIBLE);
		mPercentTxt.setText(msg);
		mPercentAnim.setAnimationListener(mPercentAnimListener);
	}
	
	/**
	 * Implemented by mListeren and called from FilterCateItemAdapter's row buttons with the row
	 * position.
	 */
	public interface FilterItemListeren {
		public void onResetClick(int position);
		public void onChangeClick(int position);
		public void onLockClick(int position);
	}

}
