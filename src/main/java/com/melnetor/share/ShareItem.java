package com.melnetor.share;

/**
 * One share target: the id ShareActivity.onItemClick switches on, its icon and its label.
 */
public class ShareItem {
	private int mId;
	private int mIconRes;
	private String mLabel;

	public ShareItem(int id, int iconRes, String label) {
		mId = id;
		mIconRes = iconRes;
		mLabel = label;
	}

	public int getId() {
		return mId;
	}

	public int getIconRes() {
		return mIconRes;
	}

	public String getLabel() {
		return mLabel;
	}
}
