/*
 * Supplies the share grid from a fixed list built in the constructor, in the order the cells
 * appear. getItemId returns each item's own id instead of its position, so an item-click listener
 * receives the share id directly. getView reuses a recycled cell when it is given one and rebinds
 * the icon and label every time.
 */
package com.melnetor.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.filtercollage.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享网格: one cell (R.layout.share_item) per target that ShareActivity.onItemClick handles.
 */
public class ShareItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ShareItem> mItems = new ArrayList<ShareItem>();

	public ShareItemAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mItems.add(new ShareItem(65537, R.drawable.ic_qq, context.getString(R.string.qq)));
		mItems.add(new ShareItem(65538, R.drawable.ic_wechat, context.getString(R.string.wechat)));
		mItems.add(new ShareItem(65539, R.drawable.ic_wechatfg, context.getString(R.string.wechatfg)));
		mItems.add(new ShareItem(65540, R.drawable.ic_sina, context.getString(R.string.sina)));
		// This label is a literal rather than a string resource, so it is the same in every
		// language.
		mItems.add(new ShareItem(65544, R.drawable.main_btn_facebook_normal, "Facebook"));
		mItems.add(new ShareItem(65554, R.drawable.ic_instagram, context.getString(R.string.instagram)));
		mItems.add(new ShareItem(65545, R.drawable.ic_twitter, context.getString(R.string.twitter)));
		mItems.add(new ShareItem(65552, R.drawable.ic_more, context.getString(R.string.sharemore)));
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// AdapterView passes this value as the id argument of onItemClick.
		return mItems.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but with attachToRoot false applies the grid's layout
			// params without attaching the cell; the grid attaches the returned view itself.
			convertView = mInflater.inflate(R.layout.share_item, parent, false);
		}
		ShareItem item = mItems.get(position);
		((ImageView) convertView.findViewById(R.id.imageview)).setImageResource(item.getIconRes());
		((TextView) convertView.findViewById(R.id.text_view)).setText(item.getLabel());
		return convertView;
	}
}
