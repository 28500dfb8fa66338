/*
 * Builds and drives the editor's bottom panel. It has a mask area with four tabs of mask cells,
 * and a filter area whose first tab goes from a category row to a row of filters and whose other
 * tabs, plus a strength control, change contrast, brightness, saturation and filter strength
 * through seek bars. Taps on the tab icons and grids flow into setCateItemClick,
 * onFilterItemClick, showPercentView and HidePercentView, which change the shared FilterGridLayout
 * directly or through Runnables posted on the Handler and send numbered messages to it. Which
 * panel shows is kept in shared fields (mCurrSingleView, mTagIndex, mCurrPercent, isCate,
 * mSingleCurrType) that must be set before an animation starts, because the animation listeners
 * read them to decide what to show and hide. Per-filter strength percents live in mPercentMap, so
 * cancelling or picking a filter again restores a saved value.
 */
package com.melnetor.filtercollage.editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.engine.FilterGridLayout;
import com.melnetor.filtercollage.resource.FilterFactory;
import com.melnetor.filtercollage.resource.Mask;
import com.melnetor.filtercollage.resource.MaskFactory;
import com.melnetor.share.WeChatTool;
import com.melnetor.stat.StatApi;
import com.melnetor.util.CompatibilityUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.Util;
import com.edmodo.cropper.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain helper rather than a View: the inflated layout is exposed through view, and this object
 * takes the clicks of the percent cancel, percent confirm and back icons.
 */
@SuppressLint("NewApi") 
public class EditorFilterBottomView implements View.OnClickListener{

	private Context mContext;
	private EditorViewMainFilter.FilterItemListeren mListeren;
	private FilterGridLayout mDisplayView;
	public View view;
	public FilterCateItemAdapter mFilterCateItemAdapter;
	public Animation mInAnimation;
	public Animation mOutAnimation;
	public View mLoadFilterView,mLoadMaskView;
	public View mLoadSingleCateLayout;
	public View mLoadCollageCateLayout;
	public RelativeLayout mSingleSelectCateView;
	/**
	 * Four slots each, one per tab, filled in initMaskFilterView in the same order as the id
	 * arrays below.
	 */
	private ImageView[] mMaskTopImages =new ImageView[4], mFilteTopImages = new ImageView[4];
	private ImageView[] mMaskTopNewImages =new ImageView[4];
	/**
	 * Id tables indexed by tab 0 to 3; each id is looked up inside the mask or the filter
	 * container.
	 */
	private int[] mMaskNewIconIds={R.id.new_icon_basic,R.id.new_icon_object,R.id.new_icon_romantic,R.id.new_icon_word};
	private int[] mFilterIconIds = {R.id.filter_icon_basic,R.id.filter_icon_object,R.id.filter_icon_romantic,R.id.filter_icon_word};
	private int[] mSingleIconIds = {R.id.filter_icon_filter,R.id.filter_icon_cont,R.id.filter_icon_bright,R.id.filter_icon_stau};
	/**
	 * Tells the shared mAlphaOutAnim listener which swap is running: 0 category row to filter row,
	 * 1 filter row back to categories, 2 the strength control closing. It must be set before
	 * mAlphaOutAnim starts.
	 */
	private int mCurrSingleView = 0;
	/**
	 * Saved strength per filter root path as a whole percent (strength 0.8 is stored as 80),
	 * turned back into a strength through folatToValue.
	 */
	private Map<String, Integer> mPercentMap = new HashMap<String, Integer>();
	/**
	 * True while the filter area shows the category row, false while it shows a category's filter
	 * row; the slide listeners use it to pick which of the two to move.
	 */
	public boolean isCate = true;
	
	/**
	 * Statistic event names and tab drawables, each indexed by tab 0 to 3; the Select arrays are
	 * the resting icons and the Pressed arrays mark the active tab.
	 */
	private String[] mCollageMobclick={"btn_editor_mask_basic","btn_editor_mask_object","btn_editor_mask_romantic","btn_editor_mask_word"};
	private String[] mSingleMobclick={"btn_editor_filter_filter","btn_editor_filter_contrast","btn_editor_filter_brightness","btn_editor_filter_saturation"};
	private int[] mFilterCollageSelectRes={R.drawable.filter_icon_basic_selct,R.drawable.filter_icon_object_select,R.drawable.filter_icon_romantic_select,R.drawable.filter_icon_word_select};
	private int[] mFilterCollagePressedRes={R.drawable.editor_filter_basic_pressed,R.drawable.editor_filter_object_pressed,R.drawable.editor_filter_romantic_pressed,R.drawable.editor_filter_word_pressed};
	private int[] mFilterSingleSelectRes = {R.drawable.editor_single_lvjing_select,R.drawable.editor_single_precent_select,R.drawable.editor_single_light_select,R.drawable.editor_single_saturation_select};
	private int[] mFilterSinglePressedRes = {R.drawable.filter_lvjing_pressed,R.drawable.filter_duibidu_pressed,R.drawable.filter_light_pressed,R.drawable.filter_saturation_pressed};
	public LinearLayout mCollageFilterCatell,mSingleFilterCatell;
	private GridView mCollageGridView,mSingleCateGridView,mSingleItemGridView;
	public HorizontalScrollView mSingleCateScrollView;
	private HorizontalScrollView mCollageCateScrollView,mSingleItemScrollView;
	/**
	 * Chosen mask position per mask tab; setCateItemClick keeps only the current tab's entry and
	 * zeroes the rest.
	 */
	private int[] mCollageSelectIndexs = new int[4];
	
	private SeekBar mSeekBar,mStrengthBar;
	private ImageView mFilterItemBackView;
	private LinearLayout mSingleFilterItemll;
	public View mLoadFilterItemLayout;
	public RelativeLayout mLoadPercentLayout;
	public View mPercentSeekbarView,mPercentStrengthView;
	/**
	 * True while a seek bar or the strength control is open; category and filter taps are ignored
	 * meanwhile.
	 */
	private boolean isPercentVisible = false;
	private FilterItemAdapter mFilterItemAdapter;
	/**
	 * mCollageCurrType is the active mask tab (0 to 3), mSingleCurrType the active filter tab (0
	 * the filter list, 1 to 3 the seek bars), and mCurrPercent the property the seek bars change:
	 * 0 none, 1 contrast, 2 brightness, 3 saturation, 4 filter strength.
	 */
	public int mCollageCurrType,mSingleCurrType,mCurrPercent;
	/**
	 * Picks the slide pair run by mInAnimation and mOutAnimation: 0 percent layout out and list
	 * in, 1 list out and percent layout in, 2 seek bar out and back in.
	 */
	private int mTagIndex;
	public AlphaAnimation mAlphaInAnim;
	private AlphaAnimation mAlphaOutAnim;
	private Dialog mLockDialog;
	private Handler mHandler;
	/**
	 * Last progress reported by either seek bar; the confirm icon stores it as the current
	 * filter's saved percent.
	 */
	private int mCurrProgress;

	/**
	 * Restores the current filter's strength from mPercentMap and does nothing when no filter is
	 * set. If no percent was saved yet, the current strength is saved first, so the restore only
	 * rounds it to a whole percent (0.756 is saved as 75 and comes back as 0.75).
	 */
	public void cancelFilterStrength(){
		if(mDisplayView.getFilter() != null){
			if(mPercentMap.get(mDisplayView.getFilter().mRoot) == null){
				mPercentMap.put(mDisplayView.getFilter().mRoot, (int) (100 * mDisplayView.getFilterStrength()));
			}
			
			// The saved percent is a strength, so only the strength is restored, whichever panel is open.
			float progress = folatToValue(mPercentMap.get(mDisplayView.getFilter().mRoot));
			mDisplayView.setFilterStrength(progress);
			// The confirm icon sends message 28675 too, so both ways of closing the strength
			// control end with it.
			mHandler.sendEmptyMessage(28675);
		}
	}
	
	/**
	 * Goes back from a category's filter row to the category row; relies on mSingleCurrCateView
	 * having been set by setCateItemClick when that row was opened.
	 */
	public void hideFilterItemView(){
		// Set before the fade starts: with 1 the listener fades the category row in and hides the
		// filter row at the end.
		mCurrSingleView = 1;
		// While a seek bar layout shows, the fade is skipped and only the selection state below is
		// updated.
		if(mLoadPercentLayout.getVisibility() == View.GONE)
			mLoadFilterItemLayout.startAnimation(mAlphaOutAnim);
		if(mDisplayView.getFilter() != null){
			String disPath = mDisplayView.getFilter().mRoot;
			mFilterCateItemAdapter.setSelectIndex(disPath, false);
			// The opened category loses its new badge both on screen and in AppConfig, so it stays
			// off.
			FilterCateItemAdapter.CateViewHolder hoder = (FilterCateItemAdapter.CateViewHolder) mSingleCurrCateView.getTag();
			if(hoder.mNewImage.getVisibility() == View.VISIBLE){
				hoder.mNewImage.setVisibility(View.GONE);
				mConfig.setHelpViewOn(hoder.mFilterName, false);
			}
			// The reset overlay moves onto the opened category only when the active filter's path
			// contains that category's name.
			if(disPath.contains(hoder.mFilterName)){
				mSingleSelectCateView = getChangeLayout(mSingleSelectCateView, mSingleCurrCateView);
			}
		}
	}
	
	/**
	 * Shared by both seek bars; the value goes to whichever property mCurrPercent names, not to
	 * one tied to the bar.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Each progress change drops message 28673, and this schedules it again one second
			// after the finger lifts; showPercentView does the same when a bar opens.
			mHandler.sendEmptyMessageDelayed(28673, 1000);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			setSeekBarProgress(progress);
			
		}
	};
	/**
	 * Category cell whose filter row was opened last; set in setCateItemClick and read by
	 * hideFilterItemView.
	 */
	private View mSingleCurrCateView;

	/**
	 * Applies a 0 to 100 progress: 60 becomes 0.6 and goes to the property named by mCurrPercent,
	 * then message 3 carries the raw 60 in arg1. Any pending 28673 is dropped and 28674 is sent on
	 * every change.
	 */
	private void setSeekBarProgress(int progress) {
		float tempValue = folatToValue(progress);
		changeFitlerView(tempValue);
		mCurrProgress = progress;
		Message msg = new Message();
		msg.what = 3;
		msg.arg1 = mCurrProgress;
		mHandler.sendMessage(msg);
		mHandler.removeMessages(28673);
		mHandler.sendEmptyMessage(28674);
	}

	private AppConfig mConfig;
	
	public EditorFilterBottomView(Context context, AttributeSet attrs) {
		super();
		initControlView();
	}

	public EditorFilterBottomView(Context context, AttributeSet attrs,int defStyle) {
		super();
		initControlView();
	}

	/**
	 * Context, listener, Handler, display and AppConfig are assigned before initControlView, which
	 * inflates with mContext, writes the category paths into mConfig and builds grids that post to
	 * mHandler.
	 */
	public EditorFilterBottomView(Context context,EditorViewMainFilter.FilterItemListeren listeren, Handler handler,FilterGridLayout displayView) {
		mContext = context;
		mListeren = listeren;
		mHandler = handler;
		mDisplayView = displayView;
		mConfig = AppConfig.getInstance();
		initControlView();
	}
	
	private void initControlView(){
		// Category path table: index 0 is the origin entry and index j holds
		// FilterFactory.FILTER_PATH[j - 1]. With five filter paths the table has six entries, and
		// category position 3 maps to FILTER_PATH[2].
		String[] filterGoup = new String[FilterFactory.FILTER_PATH.length +1];
		filterGoup[0] = "filters/Origin";
		for (int j = 1; j < filterGoup.length; j++) {
			filterGoup[j] = FilterFactory.FILTER_PATH[j-1];
		}
		// Stored before initMaskFilterView, because setCollageFilter builds the mask grid only
		// when entry 0 is present.
		mConfig.mFitlerCatePath = filterGoup;
		view = LayoutInflater.from(mContext).inflate(R.layout.edit_filter_bottom_view, null);
		mFilterItemBackView = (ImageView) view.findViewById(R.id.filter_percent_back);
		mFilterItemBackView.setOnClickListener(this);
		// Both adapters must exist before initMaskFilterView, which fills the mask and category
		// grids from them.
		mMaskCateItemAdapter  = new FilterCateItemAdapter(mContext,mListeren);
		mFilterCateItemAdapter  = new FilterCateItemAdapter(mContext,mListeren);
		initMaskFilterView();
		
		mLoadFilterItemLayout = (RelativeLayout) view.findViewById(R.id.load_filter_item_view);
		mSingleItemScrollView = (HorizontalScrollView) view.findViewById(R.id.single_item_scrollView);
		mSingleFilterItemll = (LinearLayout) view.findViewById(R.id.filter_single_item_list_ll);
		mFilterItemAdapter = new FilterItemAdapter(mContext);
		
		mLoadPercentLayout = (RelativeLayout) view.findViewById(R.id.load_percent_rl);
		mPercentSeekbarView = view.findViewById(R.id.load_seekbar_rl);
		mPercentStrengthView = view.findViewById(R.id.load_strength_percent_rl);
		view.findViewById(R.id.percent_cancel_icon).setOnClickListener(this);
		view.findViewById(R.id.percent_sure_icon).setOnClickListener(this);
		int duration = 250;
		
		// The in and out slides share the 250 ms duration; their listeners read mTagIndex to chain
		// one into the other.
		mInAnimation = Util.createRelativeTranslateAnim(0f, 0.0f, 1.0f, 0.0f,duration);
		 mInAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Tag 0 brings back whichever list isCate names; tags 1 and 2 bring the percent
				// layout.
				if(mTagIndex == 0){
					if(isCate){
						mLoadSingleCateLayout.setVisibility(View.VISIBLE);
					}else{
						mLoadFilterItemLayout.setVisibility(View.VISIBLE);
					}
				}else if(mTagIndex == 1 || mTagIndex == 2){
					mLoadPercentLayout.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		mOutAnimation = Util.createRelativeTranslateAnim(0f, 0.0f, 0.0f, 1.0f, duration);
		mOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The out slide starts the matching in slide on the incoming view at once, so both
				// run together: tag 1 the percent layout, tag 0 the list named by isCate, tag 2
				// the same seek bar sliding back.
				if(mTagIndex == 1){
					mLoadPercentLayout.setVisibility(View.VISIBLE);
					mLoadPercentLayout.startAnimation(mInAnimation);
				}else if(mTagIndex == 0){
					mLoadPercentLayout.setVisibility(View.VISIBLE);
					if(isCate)
						mLoadSingleCateLayout.startAnimation(mInAnimation);
					else
						mLoadFilterItemLayout.startAnimation(mInAnimation);
				}else if(mTagIndex == 2){
					mLoadPercentLayout.setVisibility(View.VISIBLE);
					mPercentSeekbarView.startAnimation(mInAnimation);
				}
					
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// When the out slide ends, the view that left is hidden: tag 1 the list, tag 0 the
				// percent layout. Tag 2 hides nothing because its view came back.
				if(mTagIndex == 1){
					if(isCate)
						mLoadSingleCateLayout.setVisibility(View.GONE);
					else
						mLoadFilterItemLayout.setVisibility(View.GONE);
				}else if(mTagIndex == 0){
					mLoadPercentLayout.setVisibility(View.GONE);
				}
			}
		});
		 
		 // These are 350 ms fades. Only mAlphaOutAnim has a listener, and it reads mCurrSingleView
		 // rather than the view it runs on, so one listener serves the category, filter row and
		 // strength swaps.
		 mAlphaInAnim = new AlphaAnimation(0.0f, 1.0f);
		 mAlphaInAnim.setDuration(350);
		 mAlphaOutAnim = new AlphaAnimation(1.0f, 0.0f);
		 mAlphaOutAnim.setDuration(350);
		 // 切换的动画
		 mAlphaOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Both rows stay visible during the fade so the incoming one fades in over the
				// outgoing one; isCate flips here at the start, not at the end.
				if (mCurrSingleView == 0) {
					isCate = false;
					mLoadSingleCateLayout.setVisibility(View.VISIBLE);
					mLoadFilterItemLayout.setVisibility(View.VISIBLE);
					mLoadFilterItemLayout.startAnimation(mAlphaInAnim);
				} else if (mCurrSingleView == 1) {
					isCate = true;
					mLoadFilterItemLayout.setVisibility(View.VISIBLE);
					mLoadSingleCateLayout.setVisibility(View.VISIBLE);
					mLoadSingleCateLayout.startAnimation(mAlphaInAnim);
				} else if (mCurrSingleView == 2) {
					if (mCurrPercent == 4) {
						mPercentStrengthView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mCurrSingleView == 0) {
					mLoadSingleCateLayout.setVisibility(View.GONE);
				} else if (mCurrSingleView == 1) {
					mLoadFilterItemLayout.setVisibility(View.GONE);
				} else if (mCurrSingleView == 2) {
					// Closing the strength control resets mCurrPercent and isPercentVisible and
					// highlights the filter tab that was active. It then shows the list, or
					// reopens that tab's seek bar without animation.
					if (mCurrPercent == 4) {
						mPercentStrengthView.setVisibility(View.GONE);
						mCurrPercent = 0;
						isPercentVisible = false;
						setEditorTopIcon(mSingleCurrType);
						if (mSingleCurrType == 0) {
							if (isCate) {
								mLoadSingleCateLayout.setVisibility(View.VISIBLE);
								mLoadFilterItemLayout.setVisibility(View.GONE);
							} else {
								mLoadFilterItemLayout.setVisibility(View.VISIBLE);
								mLoadSingleCateLayout.setVisibility(View.GONE);
							}
						} else {
							showPercentView(mSingleCurrType, true,false);
						}
					}
				}
			}
		});
		mSeekBar = (SeekBar) view.findViewById(R.id.seek_percent);
		mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		mStrengthBar = (SeekBar) view.findViewById(R.id.seek_percent_strength);
		mStrengthBar.setOnSeekBarChangeListener(seekBarChangeListener);
	} 
	private void initMaskFilterView(){
		mLoadMaskView = view.findViewById(R.id.mask_view);
		mLoadFilterView = view.findViewById(R.id.filter_view);
		mLoadCollageCateLayout= mLoadMaskView.findViewById(R.id.filter_list_rl);
		mCollageCateScrollView = (HorizontalScrollView) mLoadMaskView.findViewById(R.id.cate_scrollView);
		mCollageFilterCatell = (LinearLayout) mLoadMaskView.findViewById(R.id.filter_cate_list_ll);
		setCollageFilter(true);
		
		mLoadSingleCateLayout = mLoadFilterView.findViewById(R.id.filter_single_list_rl);
		mSingleCateScrollView = (HorizontalScrollView) mLoadFilterView.findViewById(R.id.single_cate_scrollView);
		mSingleFilterCatell = (LinearLayout) mLoadFilterView.findViewById(R.id.filter_single_cate_list_ll);
		setCollageFilter(false);
		// The loop count comes from the four filter tab icons; all the id and drawable tables are
		// four long too.
		for (int i = 0; i < mFilteTopImages.length; i++) {
			mMaskTopImages[i] = (ImageView) mLoadMaskView.findViewById(mFilterIconIds[i]);
			mMaskTopNewImages[i] = (ImageView) mLoadMaskView.findViewById(mMaskNewIconIds[i]);
			mFilteTopImages[i] = (ImageView) mLoadFilterView.findViewById(mSingleIconIds[i]);
			final int index = i;
			mMaskTopImages[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the mask tab that is already active does nothing.
					if(mCollageCurrType != index){
						if(mMaskTopNewImages[index].getVisibility() == View.VISIBLE ){
							mMaskTopNewImages[index].setVisibility(View.GONE);
							// Only tabs 2 and 3 have their own AppConfig key for the new badge.
							String key = "";
							if(index == 2){
								key = AppConfig.SP_KEY_TAB_ROMANTIC;
							}else if(index == 3){
								key = AppConfig.SP_KEY_TAB_WORD;
								
							}
							mConfig.setHelpViewOn(key, false);
						}
						setEditorTopIcon(index);
						StatApi.onEvent(mContext, "button_click", mCollageMobclick[index]);
						// Updated before the grid is rebuilt; setCateItemClick later reads it to
						// look up the tapped mask.
						mCollageCurrType = index;
						changeFitleCateView(index);
					}
				}
			});
			mFilteTopImages[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Filter tabs are locked while the strength control is open (mCurrPercent 4).
					if(mCurrPercent != 4){
						setEditorTopIcon(index);
						StatApi.onEvent(mContext, "button_click", mSingleMobclick[index]);
						// showPercentView reads the tab left behind: from the filter list (0) the list
						// slides out, from another bar only the seek bar does.
						if(index > 0 ){
							showPercentView(index, false,true);
						}else{
							// Tag 0 makes the percent layout's out slide bring the list back in.
							mTagIndex = 0;
							HidePercentView(false, true);
						}
						mSingleCurrType = index;
					}
				}
			});;
		
		}
	}
	

	private void setEditorTopIcon(int index){
		// The mask icons are used while the mask area is visible, otherwise the filter icons.
		boolean isMask = mLoadMaskView.getVisibility() == View.VISIBLE;
		if( isMask){
			setMaskTopIcon(index);
		}else{
			setFilterTopIcon(index);
		}
	}
	/**
	 * Resets all four icons, then gives only index its pressed drawable; index must be 0 to 3.
	 */
	private void setMaskTopIcon(int index){
		for (int i = 0; i < mFilteTopImages.length; i++) {
			mMaskTopImages[i].setImageResource(mFilterCollageSelectRes[i]);
		}
		mMaskTopImages[index].setImageResource(mFilterCollagePressedRes[index]);
	}

	private void setFilterTopIcon(int index){
		for (int i = 0; i < mFilteTopImages.length; i++) {
			mFilteTopImages[i].setImageResource(mFilterSingleSelectRes[i]);
		}
		mFilteTopImages[index].setImageResource(mFilterSinglePressedRes[index]);
	}
	
	/**
	 * Shows the unlock dialog for a locked mask at position in the current mask tab. After a
	 * network check, its right button turns the lock off in AppConfig, selects and applies the
	 * mask, clears the lock on every cell of the tab and sends message 5. It then opens the app's
	 * market page for one channel name and shares a webpage through WeChatTool otherwise.
	 */
	public void showLockDialog(final int position) {
		mLockDialog = new Dialog(mContext, R.style.Theme_dialog);
		mLockDialog.setContentView(R.layout.filter_lock_dialog);
		mLockDialog.findViewById(R.id.dialog_rightbutton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The field is cleared on dismiss, so a second tap finds nothing to close.
				if(mLockDialog != null){
					mLockDialog.dismiss();
					mLockDialog = null;
				}
				if(UiUtils.checkNetworkShowAlert(mContext)){
					String channelName = CompatibilityUtil.getUMengChannel(mContext);
					mConfig.setLockOn();
					Mask mask = MaskFactory.getMasks(mCollageCurrType).getMasks().get(position);
					String path = mask.mRoot;
					mMaskCateItemAdapter.setSelectIndex(path,true);
					mMaskCateItemAdapter.mCollageSelectCateView = getChangeLayout(mMaskCateItemAdapter.mCollageSelectCateView,mMaskCateItemAdapter.mViewGoup[mCollageCurrType][position]);
					// The lock layout is hidden on every cell of the current tab, not only the
					// chosen one; the new badge is cleared only on the cell whose name the mask
					// path contains.
					for (int i = 0; i < mMaskCateItemAdapter.mViewGoup[mCollageCurrType].length; i++) {
						FilterCateItemAdapter.CateViewHolder holder = (FilterCateItemAdapter.CateViewHolder) mMaskCateItemAdapter.mViewGoup[mCollageCurrType][i].getTag();
						if(holder.mLockLayout.getVisibility() == View.VISIBLE){
							holder.mLockLayout.setVisibility(View.GONE);
						}
						if(path.contains(holder.mFilterName) && holder.mNewImage.getVisibility() == View.VISIBLE){
							holder.mNewImage.setVisibility(View.GONE);
							mConfig.setHelpViewOn(holder.mFilterName, false);
						}
					}
					mDisplayView.setMask(mask);
					mHandler.sendEmptyMessage(5);
					if(channelName.equals("CHL_GPLAY")){
						// When no app handles market URIs, startActivity throws
						// ActivityNotFoundException and a toast is shown instead.
						try {
							Uri uri = Uri.parse("market://details?id="+mContext.getPackageName());
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
						} catch (ActivityNotFoundException anfe) {
							Toast.makeText(mContext, R.string.text_not_installed_market_app, Toast.LENGTH_SHORT).show();
						}
					}else{
						WeChatTool.getInstance(mContext).UploadFGWebpage(R.drawable.share_thumb_logo, mContext.getResources().getString(R.string.share_webpage_title), "http://a.app.qq.com/o/simple.jsp?pkgname=com.melnetor.filtercollage");
					}
				}
			}
		});
		mLockDialog.findViewById(R.id.cancel_image).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mLockDialog != null){
					mLockDialog.dismiss();
					mLockDialog = null;
				}
			}
		});
		// Touches outside the dialog do not close it; the two buttons do.
		mLockDialog.setCanceledOnTouchOutside(false);
		mLockDialog.show();
	}
	public FilterCateItemAdapter mMaskCateItemAdapter;
	

	/**
	 * Moves the reset overlay onto cell index. For the filter category row (isSingle, once built)
	 * it also scrolls 100 ms later so the cell sits third from the left: cells are 84 dp, so index
	 * 5 scrolls by 3 × 84 dp and indices 0 to 2 stay at 0.
	 */
	public void refreshSingleFilterCate(final int index,boolean isSingle) {
		int type = mCollageCurrType;
		
		if(isSingle && mFilterCateItemAdapter.mViewGoup[4] != null){
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					int size = 0;
					if(index > 2){
						size = index -2;
					}
					mSingleCateScrollView.smoothScrollTo(DensityUtil.dip2px(mContext, 84) * size, 0);
				}
			}, 100);
			// Row 4 of the adapter's view table is the filter category row; otherwise the current
			// mask tab's row is used.
			type = 4;
		}
		if(mFilterCateItemAdapter.mViewGoup[type] != null){
			View v = mFilterCateItemAdapter.mViewGoup[type][index];
			if(isSingle){
				// Choosing a category puts the filter area back on tab 0.
				mSingleCurrType = 0;
				mSingleSelectCateView = getChangeLayout(mSingleSelectCateView,v);
			}else{
				mMaskCateItemAdapter.mCollageSelectCateView =getChangeLayout(mMaskCateItemAdapter.mCollageSelectCateView, v);
			}
		}
	}
	
	/**
	 * Hides the previous overlay (null on the first call), shows the reset overlay inside v and
	 * returns it so the caller can hide it next time; storing the result keeps one overlay visible
	 * per list. The inner opter_collage_rl part shows only while the mask area is visible.
	 */
	public RelativeLayout getChangeLayout(RelativeLayout resetLayout,View v) {
		if(resetLayout != null)
			resetLayout.setVisibility(View.GONE);
		RelativeLayout newResetLayout = (RelativeLayout) v.findViewById(R.id.change_reset_rl);
		newResetLayout.setVisibility(View.VISIBLE);
		LinearLayout opterLayout = (LinearLayout) v.findViewById(R.id.opter_collage_rl);
		if(mLoadMaskView.getVisibility() == View.GONE)
			opterLayout.setVisibility(View.GONE);
		else
			opterLayout.setVisibility(View.VISIBLE);
		return newResetLayout;
	}
	/**
	 * Handles a tap on a mask cell (isCollage) or on a filter category cell.
	 */
	public void setCateItemClick(int position, View v , boolean isCollage) {
		String path;
		if(isCollage){
			// Only the current tab keeps a chosen position; every other tab resets to 0.
			for (int i = 0; i < mCollageSelectIndexs.length; i++) {
				if(i == mCollageCurrType)
					mCollageSelectIndexs[mCollageCurrType]= position;
				else
					mCollageSelectIndexs[i] = 0;
			}
			final Mask mask = MaskFactory.getMasks(mCollageCurrType).getMasks().get(position);
			path = mask.mRoot;
			// Tapping the mask already applied returns before the badge or the display is touched.
			if(path.equals(mMaskCateItemAdapter.mPath)){
				return;
			}
			FilterCateItemAdapter.CateViewHolder hoder = (FilterCateItemAdapter.CateViewHolder) v.getTag();
			if(hoder.mNewImage.getVisibility() == View.VISIBLE){
				hoder.mNewImage.setVisibility(View.GONE);
				mConfig.setHelpViewOn(hoder.mFilterName, false);
			}
			
			mMaskCateItemAdapter.setSelectIndex(path,true);
			if(mask != null){
				// setMask runs later through the Handler, not inside the click.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mDisplayView.setMask(mask);
					}
				});
			}
		}else{
			// Category taps are ignored while a seek bar or the strength control is open.
			if(isPercentVisible)
				return;
			// Position 0 is the origin entry; a position p above 0 maps to filter category p - 1.
			path = mConfig.mFitlerCatePath[position];
			mFilterCateItemAdapter.setSelectIndex(path,false);
			if(position > 0){
				// The filter row opens only while the percent layout is hidden.
				if(mLoadPercentLayout.getVisibility() == View.GONE){
					mSingleCurrCateView = v;
					// 0 tells the mAlphaOutAnim listener to swap the category row for the filter
					// row.
					mCurrSingleView = 0;
					String disPath = null;
					if(mDisplayView.getFilter() != null)
						disPath = mDisplayView.getFilter().mRoot;
					mFilterItemAdapter.setSelectIndex(disPath,-1);
					
					mFilterItemAdapter.setmIconRes(mFilterCateItemAdapter.getmFilterCategory()[position -1],position -1);
					changeFilterItemView(position -1);
					// Finds the active filter in the new row. Item position i shows mFilters[i -
					// 1], so the search starts at 1; index stays 0 when no filter is set or the
					// filter is not in this category.
					int index =0;
					if(disPath != null){
						int size = mFilterItemAdapter.getCount();
						for (int i = 1; i < size; i++) {
							if(disPath.equals(mFilterItemAdapter.mFilters.get(i -1).mRoot)){
								index = i;
								break;
							}
						}
					}
					final int selectIndex = index;
					// Scrolls the filter row 50 ms later, after this call has rebuilt it, so the
					// active filter sits third from the left (84 dp per cell, as in
					// refreshSingleFilterCate).
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							int size = 0;
							if(selectIndex > 2){
								size = selectIndex -2;
							}
							mSingleItemScrollView.scrollTo(DensityUtil.dip2px(mContext, 84) * size, 0);
						}
					}, 50);
					mLoadSingleCateLayout.startAnimation(mAlphaOutAnim);
				}
			}else{
				// The origin entry takes the overlay and removes the filter from the display.
				mSingleSelectCateView = getChangeLayout(mSingleSelectCateView,v);
				mDisplayView.setFilter(null);
			}
		}
	
	}

	/**
	 * @Title: folatToValue
	 * @Description: 把0-100的进度换算成浮点值，保留两位小数
	 * */
	private float folatToValue(int size) {
		// An int percent has at most two decimals, so the rounding only removes float error: 37
		// becomes 0.37. Values above 100 pass through, so 150 becomes 1.5.
		float progress = (size * 1.0f / 100);
		return Math.round(progress * 100) / 100.0f;
	}
	/**
	 * Applies filter item position, which maps to mFilters[position - 1]. The first time a filter
	 * is picked, the display's current strength is saved for it (0.8 is stored as 80), so it
	 * starts at the strength already in use; later picks reuse the saved or confirmed percent.
	 */
	public void onFilterItemClick(final int position) {
		mFilterItemAdapter.setSelectIndex(null, position);
		String key = mFilterItemAdapter.mFilters.get(position -1).mRoot;
		if(mPercentMap.get(key) == null){
			mPercentMap.put(key, (int)(mDisplayView.getFilterStrength() * 100));
		}
		final float progress = folatToValue(mPercentMap.get(key));
		// The filter and the strength computed here are applied through the Handler.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mDisplayView.setFilter(mFilterItemAdapter.mFilters.get(position -1), progress);
			}
		});
	}
	/**
	 * Type 0 to 3 rebuilds the mask grid for that tab; type 4 builds the filter category row.
	 */
	public void changeFitleCateView(int type) {
		if(type != 4){// 选择是合成
			mMaskCateItemAdapter.setmIconRes(type);
			mCollageFilterCatell.removeAllViews();
			if(mCollageGridView == null){
				mCollageGridView = new GridView(mContext);
				mCollageGridView.setAdapter(mMaskCateItemAdapter);
				mCollageGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			}
			
			// One column per item keeps the grid on a single row: 12 items give a grid 12 × 84 dp
			// wide and 109 dp tall inside the horizontal scroll view.
			mCollageGridView.setNumColumns(mMaskCateItemAdapter.getCount());
			RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(mMaskCateItemAdapter.getCount()* DensityUtil.dip2px(mContext, 84), DensityUtil.dip2px(mContext, 109));
			// The same GridView is removed and added again each time with its new size, and its
			// click listener is replaced.
			mCollageFilterCatell.addView(mCollageGridView, parm);
			mMaskCateItemAdapter.notifyDataSetChanged();
			mCollageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// While the filter area is hidden, the overlay moves and message 5 is sent
					// before the mask is applied.
					if(mLoadFilterView.getVisibility() == View.GONE){
						mMaskCateItemAdapter.mCollageSelectCateView = getChangeLayout(mMaskCateItemAdapter.mCollageSelectCateView, v);
						mHandler.sendEmptyMessage(5);
					}
					setCateItemClick(position,v,true); 
			}
		});
			// Posted, so the row goes back to its start after a tab change.
			mHandler.post(new Runnable() {
			
			@Override
			public void run() {
					mCollageCateScrollView.scrollTo(0, 0);
			}
		});

		}else{// 滤镜
			
			mFilterCateItemAdapter.setmIconRes(type);
			// The category grid is created and sized only once; later calls just reload its icons
			// through setmIconRes.
			if(mSingleCateGridView == null){
				mSingleCateGridView = new GridView(mContext);
				mSingleCateGridView.setNumColumns(mFilterCateItemAdapter.getCount());
				RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(mFilterCateItemAdapter.getCount()* DensityUtil.dip2px(mContext, 84), DensityUtil.dip2px(mContext, 109));
				mSingleFilterCatell.addView(mSingleCateGridView, parm);
				mSingleCateGridView.setAdapter(mFilterCateItemAdapter);
				mSingleCateGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				mSingleCateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						setCateItemClick(position,v,false); 
					}
				});
			}
		}
	}
	
	/**
	 * Rebuilds the filter row from mFilterItemAdapter, which must already hold the category's
	 * filters, sizing it one 84 dp column per item as in changeFitleCateView.
	 */
	private void changeFilterItemView(int type) {
		mSingleFilterItemll.removeAllViews();
		if(mSingleItemGridView == null){
			mSingleItemGridView = new GridView(mContext);
			mSingleItemGridView.setAdapter(mFilterItemAdapter);
			mSingleItemGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		}
		mSingleItemGridView.setNumColumns(mFilterItemAdapter.getCount());
		RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(mFilterItemAdapter.getCount() * DensityUtil.dip2px(mContext, 84), DensityUtil.dip2px(mContext, 109));
		mSingleFilterItemll.addView(mSingleItemGridView, parm);
		mSingleItemGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 0 is not a filter and is ignored, as are taps while a seek bar or the
				// strength control is open.
				if(!isPercentVisible && position != 0){
					FilterItemAdapter.ItemViewHolder holder = (FilterItemAdapter.ItemViewHolder) v.getTag();
					if(holder.mNewImage.getVisibility() == View.VISIBLE){
						holder.mNewImage.setVisibility(View.GONE);
						mConfig.setHelpViewOn(holder.fileName, false);
					}
					// A cell whose percent layout is already visible holds the active filter;
					// tapping it again opens the strength control.
					if(holder.mPercentLayout.getVisibility() == View.VISIBLE){
						showPercentView(4, false,true);
					}else{
						// Otherwise the percent overlay moves from the previous cell to this one
						// and the filter is applied.
						if(mFilterItemAdapter.mSingleSelectItemView != null)
							mFilterItemAdapter.mSingleSelectItemView.setVisibility(View.GONE);
						mFilterItemAdapter.mSingleSelectItemView = (RelativeLayout) v.findViewById(R.id.change_percent_rl);
						mFilterItemAdapter.mSingleSelectItemView.setVisibility(View.VISIBLE);
						onFilterItemClick(position);
					}
				}
				
			}
		});
	}
	
	/**
	 * Looks up a mask path by tab and position; an index outside the tab's paths throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getSelectCollagePath(int type,int index){
		String[] paths = MaskFactory.getMasks(type).getMaskPaths();
		return paths[index];
	}
	
	
	/**
	 * With true and the category path table in place, selects a fixed basic mask and builds the
	 * current mask tab's grid; otherwise clears the category selection and builds the filter
	 * category row.
	 */
	public void setCollageFilter(boolean isCollageFilter) {
		if (isCollageFilter && mConfig.mFitlerCatePath != null && mConfig.mFitlerCatePath[0] != null) {
			mMaskCateItemAdapter.setSelectIndex("masks/basic/mask_basic_hedao",true);
			changeFitleCateView(mCollageCurrType);
		} else {
			//设置滤镜图标变化
			mFilterCateItemAdapter.setSelectIndex("",false);
			changeFitleCateView(4);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.percent_cancel_icon:// 取消改变
			// Cancel restores the saved strength before the fade that closes the control.
			cancelFilterStrength();
			HidePercentView(true,true);
			break;
		case R.id.percent_sure_icon:// 确定
			// Confirm keeps the current strength and stores the last seek bar progress as this
			// filter's percent, so a later cancel or pick returns to it.
			mHandler.sendEmptyMessage(28675);
			if(mDisplayView.getFilter() != null)
				mPercentMap.put(mDisplayView.getFilter().mRoot, mCurrProgress);
			HidePercentView(true,true);
			break;
		case R.id.filter_percent_back:// 返回
			hideFilterItemView();
			break;

		default:
			break;
		}
	
	}
	
	/**
	 * Opens seek bar index (1 contrast, 2 brightness, 3 saturation) or the strength control (4).
	 * isPercentAnim asks for an animated opening, and isShow forces the slide even when index is
	 * already the open bar. Setting isPercentVisible and mCurrSingleView 2 blocks category and
	 * filter taps until HidePercentView.
	 */
	public void showPercentView(final int index, boolean isShow, boolean isPercentAnim) {
		mHandler.removeMessages(28673);
		mHandler.sendEmptyMessage(28674);
		mCurrSingleView = 2;
		isPercentVisible = true;
		if (index == 4) {
			StatApi.onEvent(mContext, "button_click", "btn_editor_filter_strength");
			mPercentStrengthView.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessage(7);
		} else {
			mLoadPercentLayout.setVisibility(View.VISIBLE);
			mPercentStrengthView.setVisibility(View.GONE);
		}
		if(isPercentAnim){
			if (index == 4) {
				mPercentStrengthView.setVisibility(View.VISIBLE);
				mPercentStrengthView.startAnimation(mAlphaInAnim);
			}else if(index != mCurrPercent || isShow){
				if (mSingleCurrType == 0) {
					mTagIndex = 1;
					// The list that is not on screen is hidden at once, so only the one named by
					// isCate slides out.
					if(isCate){
						mLoadFilterItemLayout.setVisibility(View.GONE);
						mLoadSingleCateLayout.startAnimation(mOutAnimation);
					}else{
						mLoadSingleCateLayout.setVisibility(View.GONE);
						mLoadFilterItemLayout.startAnimation(mOutAnimation);
					}
				} else {
					mTagIndex = 2;
					mPercentSeekbarView.startAnimation(mOutAnimation);
				}
			}
		}
		// Set before the bar moves, so the progress callback that setProgress may fire writes to
		// the matching property.
		mCurrPercent = index;
		setProgressSeekBar(mCurrPercent);
		// As in the seek bar listener, 28673 is scheduled one second ahead.
		mHandler.sendEmptyMessageDelayed(28673, 1000);
	}
	/**
	 * Reads the property for index from the display as a truncated percent (contrast 0.856 gives
	 * 85), puts it on the strength bar for 4 or the main bar otherwise, and sends message 3 with
	 * it. For 4 the current strength is first saved in mPercentMap, which is the value cancel
	 * returns to. With no filter, or an index outside 1 to 4, progress is 0.
	 */
	public void setProgressSeekBar(int index) {
		int progress = 0;
    	if (index == 1) {
    		progress = (int)(100 * mDisplayView.getContrast());
    	} else if(index == 2) {
    		progress = (int)(100 * mDisplayView.getBrightness());
    	}else if(index == 3){
    		progress = (int)(100 * mDisplayView.getSaturation());
    	}else if(index == 4 && mDisplayView.getFilter() != null){
    		mPercentMap.put(mDisplayView.getFilter().mRoot, (int) (100 *  mDisplayView.getFilterStrength()));
			progress = mPercentMap.get(mDisplayView.getFilter().mRoot);
    	}
		
		if(index == 4){
			mStrengthBar.setProgress(progress);
		}else{
			mSeekBar.setProgress(progress);
		}
		Message msg = new Message();
		msg.what = 3;
		msg.arg1 = progress;
		mHandler.sendMessage(msg);
	}
	/**
	 * Closes the open seek bar or strength control and does nothing if neither is visible; the
	 * filter tab icons go back to tab 0.
	 */
	public void HidePercentView(boolean isAlf,boolean isAnim) {
		if(mLoadPercentLayout.getVisibility() == View.VISIBLE || mPercentStrengthView.getVisibility() == View.VISIBLE){
			if(mPercentStrengthView.getVisibility() == View.VISIBLE && mCurrPercent == 4)
				mHandler.sendEmptyMessage(6);
			setFilterTopIcon(0);
			isPercentVisible = false;
			mCurrSingleView = 2;
			// isAnim with isAlf fades the strength control and leaves the rest of the cleanup,
			// mCurrPercent included, to the mAlphaOutAnim listener. isAnim alone slides the
			// percent layout out using the caller's mTagIndex. Without isAnim both views are
			// hidden at once.
			if(isAnim){
				if(isAlf){
					mPercentStrengthView.startAnimation(mAlphaOutAnim);
				}else{
					mLoadPercentLayout.startAnimation(mOutAnimation);
					mCurrPercent = 0;
				}
			}else{
				mPercentStrengthView.setVisibility(View.GONE);
				mLoadPercentLayout.setVisibility(View.GONE);
				mCurrPercent = 0;
			}
		}
	
	}
	
	/**
	 * With mCurrPercent 0 nothing changes, so progress callbacks while no bar is open leave the
	 * display alone.
	 */
	private void changeFitlerView(float progress){
    	if(mCurrPercent == 1 ){
    		mDisplayView.setContrast(progress);
    	}else if(mCurrPercent == 2){
    		mDisplayView.setBrightness(progress);
    	}else if(mCurrPercent == 3){
    		mDisplayView.setSaturation(progress);
    	}else if(mCurrPercent == 4){
    		mDisplayView.setFilterStrength(progress);
    	}
    	
    }
}
