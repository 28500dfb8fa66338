/*
 * A list item that overlays a selection image on a source image, both taken from an inflated
 * layout. The attribute constructor picks the selection drawable from the imagesel attribute, and
 * loadBmp hands loading of the source image to the shared GalleryUtil instance.
 */
package com.melnetor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnetor.filtercollage.R;
import com.melnetor.gallery.GalleryUtil;

public class ImageItemView extends FrameLayout {

	public ImageItemView(Context context) {
		super(context);
		initControls();
	}	

	public ImageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControls();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageItemView);
		// Without the imagesel attribute the default selector drawable is shown.
		int imgRes = a.getResourceId(R.styleable.ImageItemView_imagesel, R.drawable.glimage_item_selector);
		setSelectImage(imgRes);
		a.recycle();
	}

	/**
	 * This constructor reads no attributes, so the selection image keeps whatever the layout gives
	 * it.
	 */
	public ImageItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControls();
	}

	public void setSelectImage(int resId) {
		mIvSel.setImageResource(resId);
	}
	
	private void initControls() {
		// This must run before setSelectImage, because mIvSel stays null until it is found here.
		inflate(getContext(), R.layout.imageitem_view, this);
		mIvSrc = (ImageView) findViewById(R.id.imageview);
		mIvSel = (ImageView) findViewById(R.id.imageview_sel);
	}
	
	public void loadBmp(String _data, Bitmap defBitmap) {
		GalleryUtil.getInstance(getContext()).loadBitmap(_data, mIvSrc, defBitmap);
	}
	
	private ImageView mIvSrc = null;
	private ImageView mIvSel = null;
}
