/*
 * Stand-in for com.edmodo.cropper.CropImageView (the cropper library as the app used it), the
 * members the app calls. The picture is shown fit-centre with a crop frame over it: dragging inside
 * the frame moves it, dragging a corner resizes it, and it always stays inside the picture. With a
 * fixed aspect ratio the frame keeps the ratio set by setAspectRatio (1:1 by default).
 * Guidelines: drawn when set to 2 (always), as the app sets them; none before.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
	private static final int GUIDELINES_ON = 2;
	// 0..3: corners left-top, right-top, right-bottom, left-bottom
	private static final int HANDLE_NONE = -1;
	private static final int HANDLE_MOVE = 4;

	private Bitmap mBitmap = null;
	/** the picture on screen */
	private final RectF mImageRect = new RectF();
	/** the crop frame on screen */
	private final RectF mFrame = new RectF();
	private int mGuidelines = 0;
	private boolean mFixedAspectRatio = false;
	private int mAspectRatioX = 1;
	private int mAspectRatioY = 1;
	private int mHandle = HANDLE_NONE;
	private float mLastX;
	private float mLastY;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		mDensity = getResources().getDisplayMetrics().density;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mBitmap = bm;
		super.setImageBitmap(bm);
		initFrame();
	}

	public void setGuidelines(int guidelines) {
		mGuidelines = guidelines;
		invalidate();
	}

	public void setFixedAspectRatio(boolean fixAspectRatio) {
		mFixedAspectRatio = fixAspectRatio;
		initFrame();
	}

	public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
		mAspectRatioX = aspectRatioX;
		mAspectRatioY = aspectRatioY;
		if (mFixedAspectRatio) {
			initFrame();
		}
	}

	/** The part of the shown bitmap inside the frame. */
	public Bitmap getCroppedImage() {
		RectF r = getTransformRectF(mBitmap.getWidth(), mBitmap.getHeight());
		int left = Math.max(0, Math.round(r.left));
		int top = Math.max(0, Math.round(r.top));
		int right = Math.min(mBitmap.getWidth(), Math.round(r.right));
		int bottom = Math.min(mBitmap.getHeight(), Math.round(r.bottom));
		return Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
	}

	/** The frame mapped onto a picture of width x height that the shown one stands for. */
	public RectF getTransformRectF(int width, int height) {
		float sx = width / mImageRect.width();
		float sy = height / mImageRect.height();
		return new RectF((mFrame.left - mImageRect.left) * sx, (mFrame.top - mImageRect.top) * sy,
				(mFrame.right - mImageRect.left) * sx, (mFrame.bottom - mImageRect.top) * sy);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initFrame();
	}

	/** Fixed ratio: the largest frame of that ratio, centred; free: the picture less 10% a side. */
	private void initFrame() {
		mImageRect.setEmpty();
		mFrame.setEmpty();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (mBitmap != null && w > 0 && h > 0) {
			float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
			float iw = mBitmap.getWidth() * scale;
			float ih = mBitmap.getHeight() * scale;
			float left = getPaddingLeft() + (w - iw) / 2;
			float top = getPaddingTop() + (h - ih) / 2;
			mImageRect.set(left, top, left + iw, top + ih);
			if (mFixedAspectRatio) {
				float ratio = (float) mAspectRatioX / mAspectRatioY;
				float fw = Math.min(iw, ih * ratio);
				float fh = fw / ratio;
				mFrame.set(mImageRect.centerX() - fw / 2, mImageRect.centerY() - fh / 2,
						mImageRect.centerX() + fw / 2, mImageRect.centerY() + fh / 2);
			} else {
				mFrame.set(mImageRect);
				mFrame.inset(iw * 0.1f, ih * 0.1f);
			}
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mFrame.isEmpty()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mHandle = findHandle(x, y);
			if (mHandle == HANDLE_NONE) {
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mHandle == HANDLE_MOVE) {
				moveFrame(x - mLastX, y - mLastY);
			} else if (mHandle != HANDLE_NONE) {
				resizeFrame(mHandle, x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHandle = HANDLE_NONE;
			break;
		}
		mLastX = x;
		mLastY = y;
		invalidate();
		return true;
	}

	private int findHandle(float x, float y) {
		float radius = 24 * mDensity;
		for (int i = 0; i < 4; i++) {
			float cx = (i == 0 || i == 3) ? mFrame.left : mFrame.right;
			float cy = (i < 2) ? mFrame.top : mFrame.bottom;
			if (Math.hypot(x - cx, y - cy) <= radius) {
				return i;
			}
		}
		return mFrame.contains(x, y) ? HANDLE_MOVE : HANDLE_NONE;
	}

	private void moveFrame(float dx, float dy) {
		dx = Math.max(mImageRect.left - mFrame.left, Math.min(dx, mImageRect.right - mFrame.right));
		dy = Math.max(mImageRect.top - mFrame.top, Math.min(dy, mImageRect.bottom - mFrame.bottom));
		mFrame.offset(dx, dy);
	}

	/** The opposite corner stays; the dragged one follows the finger within the picture. */
	private void resizeFrame(int corner, float x, float y) {
		float sx = (corner == 1 || corner == 2) ? 1 : -1;
		float sy = (corner >= 2) ? 1 : -1;
		float ax = sx > 0 ? mFrame.left : mFrame.right;
		float ay = sy > 0 ? mFrame.top : mFrame.bottom;
		float maxW = sx > 0 ? mImageRect.right - ax : ax - mImageRect.left;
		float maxH = sy > 0 ? mImageRect.bottom - ay : ay - mImageRect.top;
		float minSize = 40 * mDensity;
		float w = (x - ax) * sx;
		float h = (y - ay) * sy;
		if (mFixedAspectRatio) {
			float ratio = (float) mAspectRatioX / mAspectRatioY;
			maxW = Math.min(maxW, maxH * ratio);
			w = Math.max(Math.min(Math.max(w, h * ratio), maxW), Math.min(minSize, maxW));
			h = w / ratio;
		} else {
			w = Math.max(Math.min(w, maxW), Math.min(minSize, maxW));
			h = Math.max(Math.min(h, maxH), Math.min(minSize, maxH));
		}
		mFrame.set(Math.min(ax, ax + sx * w), Math.min(ay, ay + sy * h),
				Math.max(ax, ax + sx * w), Math.max(ay, ay + sy * h));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mFrame.isEmpty()) {
			return;
		}
		// 框外的图片变暗
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xAA000000);
		canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mFrame.top, mPaint);
		canvas.drawRect(mImageRect.left, mFrame.bottom, mImageRect.right, mImageRect.bottom, mPaint);
		canvas.drawRect(mImageRect.left, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
		canvas.drawRect(mFrame.right, mFrame.top, mImageRect.right, mFrame.bottom, mPaint);

		mPaint.setColor(Color.WHITE);
		for (int i = 0; i < 4; i++) {
			canvas.drawCircle((i == 0 || i == 3) ? mFrame.left : mFrame.right, (i < 2) ? mFrame.top : mFrame.bottom,
					5 * mDensity, mPaint);
		}
		mPaint.setStyle(Paint.Style.STROKE);
		// Only value 2 draws the thirds here. In the cropper library, 1 shows the guidelines only
		// while the frame is being touched; this stub draws none for 1.
		if (mGuidelines == GUIDELINES_ON) {
			// 三等分参考线
			mPaint.setStrokeWidth(1);
			float dx = mFrame.width() / 3;
			float dy = mFrame.height() / 3;
			for (int i = 1; i < 3; i++) {
				canvas.drawLine(mFrame.left + dx * i, mFrame.top, mFrame.left + dx * i, mFrame.bottom, mPaint);
				canvas.drawLine(mFrame.left, mFrame.top + dy * i, mFrame.right, mFrame.top + dy * i, mPaint);
			}
		}
		mPaint.setStrokeWidth(2 * mDensity);
		canvas.drawRect(mFrame, mPaint);
	}
}
