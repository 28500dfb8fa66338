/*
 * Supplies the category strip's rows in one of two modes, chosen by setmIconRes. Type 4 lists
 * filter categories with an extra "origin" row at position 0. Any other type lists the masks of
 * that MaskCategory. Rows are inflated once per type and position and cached in mViewGoup instead
 * of reusing convertView, so state set on a row persists. Change and reset buttons forward to the
 * listener only while the row's reset layout is visible, clearing its "new" badge first.
 */
package com.melnetor.filtercollage.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.resource.FilterCategory;
import com.melnetor.filtercollage.resource.FilterFactory;
import com.melnetor.filtercollage.resource.MaskCategory;
import com.melnetor.filtercollage.resource.MaskFactory;
import com.melnetor.util.CompatibilityUtil;

public class FilterCateItemAdapter extends BaseAdapter {	

	private MaskCategory mMaskCategory;
	private FilterCategory[] mFilterCategory;
	
	private LayoutInflater inflater;
	
	private Context mContext;
	
	private Typeface mFont = null;

	private int mCateoryType;
	/**
	 * One row per category type 0 to 4. Each row is allocated at getCount() size on that type's
	 * first getView.
	 */
	public View[][] mViewGoup = new View[5][];
	/**
	 * The reset layout of the row whose mask root matches mCollagePath. It is set at most once
	 * because getView only assigns it while null.
	 */
	public RelativeLayout mCollageSelectCateView;
	
	private String[] mNewMaskName = new String[0];
	private String[] mNewFilterName = new String[0];
	
	private EditorViewMainFilter.FilterItemListeren mListeren;
	/**
	 * mPath is written by setSelectIndex(path, false). mCollagePath is the value getView compares
	 * mask roots against.
	 */
	public String mPath = "";
	public String mCollagePath = "";
	/**
	 * Compared against "CHL_GPLAY" in getView to decide whether lock overlays can appear.
	 */
	private String channelName;
	
	public FilterCateItemAdapter(Context context,EditorViewMainFilter.FilterItemListeren l) {
		inflater = LayoutInflater.from(context); 
		mContext = context;
		mListeren = l;
		mFont = Typeface.createFromAsset(context.getAssets(), "CenturyGothic.TTF");
		channelName = CompatibilityUtil.getUMengChannel(context);
	}
	
	/**
	 * The mask count is overridden in type 4. For example, 10 filter categories give 11 rows,
	 * counting the origin row.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (mMaskCategory != null)
			count = mMaskCategory.getMasks().size();
		if (mCateoryType == 4 && mFilterCategory != null) {
			count = mFilterCategory.length + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi") 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CateViewHolder holder = null;
		// Row views are built once per type and position and reused on later calls, so listeners
		// and visibilities are reapplied below each time.
		if (mViewGoup[mCateoryType] == null) {
			mViewGoup[mCateoryType] = new View[getCount()];
		}
		
		View view = null;
		if (mViewGoup[mCateoryType][position] == null) {
			holder = new CateViewHolder();
			view = inflater.inflate(R.layout.editor_filter_cate_item, null);
			holder.mIconLayout = (RelativeLayout)view.findViewById(R.id.icon_rl);
			holder.lineImageView = (ImageView)view.findViewById(R.id.cate_line_image);
			holder.mResetLayout = (RelativeLayout)view.findViewById(R.id.change_reset_rl);
			holder.txtView = (TextView)view.findViewById(R.id.filter_cate_name);
			holder.txtView.setTypeface(mFont);
			holder.mOpterLayout = (LinearLayout)view.findViewById(R.id.opter_collage_rl);
			holder.changeImage = (ImageButton)view.findViewById(R.id.filter_change_icon);
			holder.resetImage = (ImageButton)view.findViewById(R.id.filter_reset_icon);
			holder.mLockLayout = (RelativeLayout)view.findViewById(R.id.lock_item_rl);
			holder.mLockButton = (ImageButton)view.findViewById(R.id.lock_image);
			holder.mNewImage = (ImageView)view.findViewById(R.id.mask_new_image);
			view.setTag(holder);
			mViewGoup[mCateoryType][position] = view;
		} else {
			view = mViewGoup[mCateoryType][position];
			holder = (CateViewHolder)view.getTag();
		}

		if (mCateoryType == 4) {
			
			// Indexed by position directly, while thumbnails use position-1, so mFitlerCatePath[0]
			// belongs to the origin row.
			holder.mFilterName = AppConfig.getInstance().mFitlerCatePath[position];
			
			holder.lineImageView.setVisibility(View.INVISIBLE);
			
			if (position > 0) {
				
				if (mNewFilterName.length > 0) {
					for (int i=0; i<mNewFilterName.length; i++) {
						if (mNewFilterName[i].equals(holder.mFilterName)) {
							if (AppConfig.getInstance().isHelpViewOn(holder.mFilterName))
								holder.mNewImage.setVisibility(View.VISIBLE);
							break;
						}
					}
				}
				
				holder.mIconLayout.setBackgroundDrawable(new BitmapDrawable(mFilterCategory[position-1].getThumbnail()));
				holder.mResetLayout.setBackgroundColor(mFilterCategory[position-1].getThumbColor());
				holder.txtView.setVisibility(View.VISIBLE);
	        	holder.txtView.setText(mFilterCategory[position-1].getName());
			} else {
				holder.mIconLayout.setBackgroundResource(R.drawable.none);
				holder.mResetLayout.setBackgroundColor(Color.parseColor("#cd72b3b6"));
				holder.txtView.setVisibility(View.VISIBLE);
	        	holder.txtView.setText(mContext.getString(R.string.item_origin));
			}
		} else {

			holder.mFilterName = mMaskCategory.getMasks().get(position).mRoot;
			
			holder.lineImageView.setBackgroundColor(mMaskCategory.getMasks().get(position).getThumbBottomColor());
			holder.mIconLayout.setBackgroundDrawable(new BitmapDrawable(mMaskCategory.getMasks().get(position).getThumbnail()));
			holder.mResetLayout.setBackgroundColor(mMaskCategory.getMasks().get(position).getThumbColor());
			holder.mLockLayout.setVisibility(View.GONE);
			
			if (mCollageSelectCateView == null && mCollagePath != null && mCollagePath.equals(mMaskCategory.getMasks().get(position).mRoot)) {
				mCollageSelectCateView = holder.mResetLayout;
				mCollageSelectCateView.setVisibility(View.VISIBLE);
			}
			
			String root = holder.mFilterName;
			
			// A lock overlay is shown only for the listed mask roots, a non-null channel other
			// than "CHL_GPLAY", and an enabled lock key.
			if (channelName != null && !channelName.equals("CHL_GPLAY")) {
				if ((root.contains("mask_word_singletral") || root.contains("mask_romantic_qiubite"))) {
					if (AppConfig.getInstance().isHelpViewOn(AppConfig.SP_KEY_MASK_QIUBITE_LOCK))
						holder.mLockLayout.setVisibility(View.VISIBLE);
				} else {
					if ((root.contains("mask_object_pig") || root.contains("mask_object_duck"))) {
						if (AppConfig.getInstance().isHelpViewOn(AppConfig.SP_KEY_MASK_THREE_LOCK))
							holder.mLockLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			
			// The "new" badge shows only when the root contains a listed name and its own help key
			// is still on.
			if (mNewMaskName.length > 0) {
				for (int i=0; i<mNewMaskName.length; i++) {
					if (root.contains(mNewMaskName[i])) {

						if (AppConfig.getInstance().isHelpViewOn(root))
							holder.mNewImage.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		}
		
		// Listeners are rebound on every getView so they capture the current position.
		holder.mLockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListeren != null)
					mListeren.onLockClick(position);
			}
		});
		
		final RelativeLayout layout = holder.mResetLayout;
		final ImageView newImage = holder.mNewImage;
		
		final String filterName = holder.mFilterName;
		holder.changeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks are ignored unless the reset layout is shown. The first accepted click
				// hides the badge and stores false under the row's name so it stays hidden.
				if (layout.getVisibility() == View.VISIBLE) {
					if (newImage.getVisibility() == View.VISIBLE) {
						newImage.setVisibility(View.GONE);
						AppConfig.getInstance().setHelpViewOn(filterName, false);
					}
					if (mListeren != null)
						mListeren.onChangeClick(position);
				}
			}
		});
		holder.resetImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (layout.getVisibility() == View.VISIBLE) {
					if (newImage.getVisibility() == View.VISIBLE) {
						newImage.setVisibility(View.GONE);
						AppConfig.getInstance().setHelpViewOn(filterName, false);
					}
					if (mListeren != null)
						mListeren.onResetClick(position);
				}
			}
		});

		return view;
	}

	/**
	 * Creates the filter categories lazily and keeps them for later calls.
	 */
	public FilterCategory[] getmFilterCategory() {
		if (mFilterCategory == null) {
			mFilterCategory = FilterFactory.createFilters();
		}
		return mFilterCategory;
	}
	
	/**
	 * Must be called before getView. Types other than 4 reload their mask category on each call,
	 * while type 4 builds filters only once.
	 */
	public void setmIconRes(int cateoryType) {

		if (cateoryType != 4) {
			mMaskCategory = MaskFactory.getMasks(cateoryType);
		} else if (mFilterCategory == null) {
			mFilterCategory = FilterFactory.createFilters();
		}
		mCateoryType = cateoryType;
	}
	
	public void setSelectIndex(String path,boolean isCollage) {
		if (isCollage)
			mCollagePath = path;
		else
			mPath = path;
	}

	/**
	 * Stored as the cached view's tag. mFilterName holds the key used for the badge and the click
	 * handlers.
	 */
	public class CateViewHolder {
		RelativeLayout mIconLayout;
		ImageView lineImageView;
		RelativeLayout mResetLayout;
		LinearLayout mOpterLayout;
		RelativeLayout mLockLayout;
		TextView txtView;
		ImageButton changeImage;
		ImageButton resetImage;
		ImageButton mLockButton;
		ImageView mNewImage;
		String mFilterName;
	}
}
