/*
 * Supplies the rows for a strip of filter thumbnails: position 0 is an extra row with a fixed icon
 * and no name, and position k shows filter k-1 of the current list. Each row view is inflated once
 * per (index passed to setmIconRes, position) pair and kept in mSingleItemGoupView, so later
 * getView calls hand back that same view instead of using convertView. setmIconRes must run before
 * the adapter is shown, because it supplies the list and the cache slot. setSelectIndex sets
 * mPath, and getView shows the percent layout only on the row whose filter root equals it.
 */
package com.melnetor.filtercollage.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.resource.Filter;
import com.melnetor.filtercollage.resource.FilterCategory;
import com.melnetor.filtercollage.resource.FilterFactory;

import java.util.List;

public class FilterItemAdapter extends BaseAdapter {
	private int mItemType;
    private LayoutInflater inflater;
	public FilterCategory mFilterCategory;
	public List<Filter> mFilters;
	private Context mContext;
    protected Typeface mFont = null;
	public String mPath;
	public RelativeLayout mSingleSelectItemView;
    private String[] mNewName = new String[]{};
    
    /**
     * One lazily filled row array per slot, so the index given to setmIconRes must be below
     * FilterFactory.FILTER_PATH.length.
     */
    private View[][] mSingleItemGoupView = new View[FilterFactory.FILTER_PATH.length][];
    
    
    /**
     * Only post is used, so thumbnail runnables run on the looper of the thread that built the
     * adapter, after the current getView returns.
     */
    private Handler mHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
    };
	public FilterItemAdapter(Context context){
		mContext = context;
		inflater = LayoutInflater.from(mContext);
        mFont = Typeface.createFromAsset(context.getAssets(), "CenturyGothic.TTF");
	}

	@Override
	public int getCount() {
		// One extra row for the leading icon: 5 filters give 6 rows, and filter k sits at position
		// k+1.
		if (mFilters != null)
			return mFilters.size() + 1;
		else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public class ItemViewHolder{
		RelativeLayout loadIconLayout;
		TextView txtView;
		RelativeLayout mPercentLayout;
		ImageView mNewImage;
		String fileName;
	}
	@SuppressLint("NewApi")
	@Override
	public View getView(final int postion, View convertView, ViewGroup parent) {
		
		if(mSingleItemGoupView[mItemType] == null){
			// The row array is sized from the count seen on the first getView for this slot.
			mSingleItemGoupView[mItemType] = new View[getCount()];
		}
	
		ItemViewHolder holder;
		View view;
		// convertView is ignored; a cached row is returned as is and then re-bound below.
		if(mSingleItemGoupView[mItemType][postion] == null)
		{
			holder = new ItemViewHolder();
			view = inflater.inflate(R.layout.filter_item_percent_view, null);
			holder.loadIconLayout = (RelativeLayout)view.findViewById(R.id.thumb_icon_rl);
			holder.txtView = (TextView) view.findViewById(R.id.filter_name_txt);
            holder.txtView.setTypeface(mFont);
			holder.mNewImage = (ImageView)view.findViewById(R.id.item_new_image);
			holder.mPercentLayout = (RelativeLayout)view.findViewById(R.id.change_percent_rl);
			// Hidden by default; only the selected row turns it back on further down.
			holder.mPercentLayout.setVisibility(View.GONE);
		    view.setTag(holder);
		    mSingleItemGoupView[mItemType][postion] = view;
		}else{
			view = mSingleItemGoupView[mItemType][postion];
			holder = (ItemViewHolder)view.getTag();
		}
	
	   // Position 0 has no filter behind it, so it gets the fixed icon and an empty label.
	   if(postion == 0)
	   {
		   holder.txtView.setText("");
			holder.loadIconLayout.setBackgroundResource(R.drawable.filter_tanst_icon);
		}
		else
		{
            // Kept in the holder so the badge check and the selection match below compare against
            // this row's filter root.
            holder.fileName = mFilters.get(postion-1).mRoot;
			final RelativeLayout layout = holder.loadIconLayout;
			final Filter filter = mFilters.get(postion-1);
			// The thumbnail is set after getView returns, from the filter this row shows now, even
			// if mFilters has been switched to another category by then.
			mHandle.post(new Runnable(){

				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						layout.setBackground(new BitmapDrawable(filter.getThumbnail()));
					}else{
						layout.setBackgroundDrawable(new BitmapDrawable(filter.getThumbnail()));
					}
					
				}
				
			});
			
			holder.mPercentLayout.setBackgroundColor(mFilters.get(postion-1).getThumbColor());
			holder.txtView.setText(mFilters.get(postion-1).getName());
		}
	   
	   if(postion > 0 && mNewName.length > 0){
			for(int i = 0; i < mNewName.length; i++){
			    // The badge is shown at the first name that matches and is enabled in AppConfig;
			    // the loop stops there.
			    if(mNewName[i].equals(holder.fileName) && AppConfig.getInstance().isHelpViewOn(holder.fileName)){
			    	holder.mNewImage.setVisibility(View.VISIBLE);
			    	break;
			    }
		    }
		}
	   
		// Requires mPath to be set, so setSelectIndex must run before rows are drawn; an empty
		// mPath selects nothing.
		if(postion > 0 && !mPath.isEmpty() && mPath.equals(holder.fileName))
		{
			holder.mPercentLayout.setVisibility(View.VISIBLE);
			// Remembers the selected row's percent layout so callers can reach it without
			// searching the rows.
			mSingleSelectItemView = holder.mPercentLayout;
		}else
		{
			holder.mPercentLayout.setVisibility(View.GONE);
		}
		
		
		
		return view;
	}
	
	/**
	 * Switches both the list and the cache slot, so rows already built for another slot are kept
	 * and reused when that slot comes back.
	 */
	public void setmIconRes(FilterCategory Category, int index){  
		mFilters = Category.getFilters();
		mFilterCategory = Category;
		mItemType = index;
	}
	
	/**
	 * A non-null path wins; otherwise index is an adapter position, so index 3 selects
	 * mFilters.get(2).mRoot, and index 0 or less clears the selection with an empty string.
	 */
	public void setSelectIndex(String path,int index)
	{
		if(path != null){
		   mPath = path;	
		}else{
			if(index > 0)
			{
				mPath = mFilters.get(index-1).mRoot;	
			}else
			{
				mPath = "";
			}
		}
	}
}
