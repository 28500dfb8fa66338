/*
 * Decodes one drawable resource into a bitmap and draws it scaled into the view through a matrix
 * that maps the bitmap's rectangle onto the view's rectangle using the chosen ScaleToFit mode.
 * setImageResource swaps the bitmap, and size or mode changes rebuild the matrix. The host must
 * call onPause to free the bitmap and onResume to decode it again.
 */
package com.melnetor.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class CachedImageView extends View {

	public CachedImageView(Context context) {
		super(context);
	}

	public CachedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBitmapConfig(Config cfg) {
		mCfg = cfg;
	}
	
	public void setScaleToFit(ScaleToFit stf) {
		mStf = stf;
		refreshTransform();
	}
	
	public void setImageResource(int res) {
		// Passing the current id again does nothing, so the bitmap is not decoded twice.
		if (mRes != res) {
			mRes = res;
			if (mBmp != null) {
				mBmp.recycle();
				mBmp = null;
			}
			// An id of zero or less just clears the image and leaves the view blank.
			if (mRes > 0) {
				mBmp = decodeResource(getResources(), mRes, mCfg);
				refreshTransform();
			}
			invalidate();
		}
	}
	
	public Bitmap decodeResource(Resources res, int rid, Bitmap.Config bc) {
		TypedValue v = new TypedValue();
		res.getValue(rid, v, true);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = bc;
		options.inScaled = true;
		// With inDensity set to the resource folder's density, BitmapFactory scales by target over
		// source: a 100px mdpi (160) image on a 480 dpi screen uses the 320 cap and decodes to
		// 200px.
		options.inDensity = v.density;
		options.inTargetDensity = res.getDisplayMetrics().densityDpi;
		options.inTargetDensity = Math.min(DisplayMetrics.DENSITY_XHIGH, options.inTargetDensity); // cap target density at 320 dpi
		return BitmapFactory.decodeResource(res, rid, options);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The matrix exists only once the view has a nonzero size, so nothing is drawn before the
		// first layout.
		if (mBmp != null && mMat != null) {
			canvas.drawBitmap(mBmp, mMat, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refreshTransform();
	}

	public void onPause() {
		if (mBmp != null) {
			mBmp.recycle();
			mBmp = null;
		}
	}

	public void onResume() {
		// The bitmap is decoded again only if onPause freed it; postInvalidate lets this run off
		// the UI thread.
		if (mBmp == null && mRes > 0) {
			mBmp = decodeResource(getResources(), mRes, mCfg);
		}
		postInvalidate();
	}
	
	private void refreshTransform() {
		if (mBmp != null) {
			int vw = getWidth();
			int vh = getHeight();
			// Before layout the size is zero, so this is skipped and onSizeChanged builds the
			// matrix later.
			if (vw != 0 && vh != 0) {
				mMat = new Matrix();
				mMat.setRectToRect(
						new RectF(0, 0, mBmp.getWidth(), mBmp.getHeight()), 
						new RectF(0, 0, vw, vh),
						mStf);
			}
		}
	}
	
	private int mRes = 0;
	private Bitmap mBmp = null;
	private Matrix mMat = null;
	private Config mCfg = Bitmap.Config.ARGB_8888;
	private ScaleToFit mStf = Matrix.ScaleToFit.CENTER;
}
