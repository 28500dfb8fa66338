/*
 * Draws dashed white outlines of mask regions on top of its area. Vertices arrive in the
 * coordinate space of the rectangle given to setMaskSize; refreshMatrix builds a matrix that
 * stretches that rectangle over the view, and setMaskBorder maps each polygon through it into
 * Paths that onDraw strokes. setMaskBorder does nothing until both a mask rectangle and a nonzero
 * view width exist, so setMaskSize must be called first, after layout or followed by
 * onSizeChanged. Paths already built keep the old mapping until setMaskBorder runs again.
 */
package com.melnetor.filtercollage.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melnetor.util.DensityUtil;

public class BorderView extends View {
	private final static int CONTOUR_WIDTH = 2;
	private final static int DASH_WIDTH = 5;
	private Context mContext = null;
	private Matrix mMatrix = null;
	private Paint mPaint = null;
	private RectF mMaskRect = null;
	private int mBorderPhase = 0;
	private int mBorderWidth = 0;
	private float[] mBorderDash = null;
	private Path[] mPaths = null;

	public BorderView(Context context) {
		super(context);
		init();
	}

	public BorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mContext = getContext();
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		// Dash length and gap are equal, both converted from dp to pixels for the device density.
		float dash = DensityUtil.dip2px(mContext, DASH_WIDTH);
		mBorderDash = new float[] { dash, dash };
		mBorderWidth = DensityUtil.dip2px(mContext, CONTOUR_WIDTH);
		mPaint.setStrokeWidth(mBorderWidth);
		mPaint.setPathEffect(new DashPathEffect(mBorderDash, mBorderPhase));
	}

	public int getBorderWidth() {
		return mBorderWidth;
	}

	public void setMaskSize(RectF rect) {
		mMaskRect = rect;
		refreshMatrix();
	}

	public void setMaskBorder(float[] vertexs, boolean checkPosition) {
		float[][] model = { vertexs };
		setMaskBorder(model, checkPosition, false);
	}
	
	
	/**
	 * Splits each closed polygon, given as x,y pairs, into edges, with the modulo adding the
	 * closing edge from the last vertex back to the first. An edge is kept only if no kept edge
	 * matches it in either direction, so two squares sharing a side give 7 edges instead of 8. The
	 * working buffer holds at most 64 edges.
	 */
	private float[][] checkDuplicateBorder(float[][] vertexs) {
		float[][] model = new float[64][];
		int len = 0;
		for (int i = 0; i < vertexs.length; i++) {
			final int borderCount = vertexs[i].length;
			for (int k = 0; k < borderCount; k += 2) {
				float x1 = vertexs[i][k];
				float y1 = vertexs[i][k + 1];
				float x2 = vertexs[i][(k + 2) % borderCount];
				float y2 = vertexs[i][(k + 3) % borderCount];
				boolean bDuplicate = false;
				// Kept edges fill the buffer from the start, so the first null slot ends the scan.
				for(int m = 0; m < model.length; m++){
					if(model[m] == null)
						break;
					if (isDuplicate(x1, y1, x2, y2,
							model[m][0], model[m][1], model[m][2], model[m][3])
							) {
						bDuplicate = true;
					}
				}
				if(!bDuplicate){
					model[len] = new float[4];
					model[len][0] = x1;
					model[len][1] = y1;
					model[len][2] = x2;
					model[len][3] = y2;
					len++;
				}
			}
		}
		float[][] result = new float[len][];
		for(int i = 0; i < len; i++){
			result[i] = model[i];
		}
		return result;
	}
	
	/**
	 * Matches edges with all four coordinates within 0.01, first in the same direction, then with
	 * the end points swapped.
	 */
	private boolean isDuplicate(float x1, float y1, float x2, float y2, float a1, float b1, float a2, float b2){
		
        if((Math.abs(x1-a1)<0.01)&&(Math.abs(y1-b1)<0.01)&&(Math.abs(x2-a2)<0.01)&&(Math.abs(y2-b2)<0.01)){
            return true;
        }

        if((Math.abs(x1-a2)<0.01)&&(Math.abs(y1-b2)<0.01)&&(Math.abs(x2-a1)<0.01)&&(Math.abs(y2-b1)<0.01)){
            return true;
        }
		return false;
	}
	

	/**
	 * With checkDuplicate each entry becomes a single two-point edge, so the closing lineTo is
	 * skipped; otherwise each entry is a polygon closed back to its first point. Null entries
	 * leave a null Path, which onDraw skips.
	 */
	public void setMaskBorder(float[][] vertexs, boolean checkPosition, boolean checkDuplicate) {
		if (mMatrix == null)
			return;

		if(checkDuplicate)
			vertexs = checkDuplicateBorder(vertexs);
		
		mPaths = new Path[vertexs.length];
		for (int i = 0; i < mPaths.length; i++) {
			if (vertexs[i] == null)
				continue;
			float[] mapped = new float[vertexs[i].length];
			mMatrix.mapPoints(mapped, vertexs[i]);

			if (checkPosition) {
				// Clamped after mapping, because the limits are in view pixels.
				ensureBorderPosition(mapped);
			}
			mPaths[i] = new Path();
			mPaths[i].moveTo(mapped[0], mapped[1]);
			for (int k = 2; k < mapped.length; k += 2)
				mPaths[i].lineTo(mapped[k], mapped[k + 1]);
		
			if(!checkDuplicate)
				mPaths[i].lineTo(mapped[0], mapped[1]);
		}
		invalidate();
	}

	/**
	 * Keeps each point inside [pad, size - pad] so half the stroke is not cut off at the view
	 * edge; with a 4 px border and a 100 px wide view, x is held to 2..98.
	 */
	private void ensureBorderPosition(float[] border) {
		final int len = border.length;
		final float pad = mBorderWidth / 2.0f;
		final float maxX = getWidth() - pad;
		final float maxY = getHeight() - pad;
		for (int i = 0; i < len; i += 2) {
			border[i] = Math.max(border[i], pad);
			border[i + 1] = Math.max(border[i + 1], pad);
			border[i] = Math.min(border[i], maxX);
			border[i + 1] = Math.min(border[i + 1], maxY);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refreshMatrix();
	}

	private void refreshMatrix() {
		if (mMaskRect == null || getWidth() == 0)
			return;
		Matrix matInv = new Matrix();
		RectF dst = new RectF(0, 0, getWidth(), getHeight());
		// FILL scales x and y independently without keeping aspect ratio: a 0..1 mask rectangle on
		// a 200x100 view maps (0.5, 0.5) to (100, 50).
		matInv.setRectToRect(mMaskRect, dst, Matrix.ScaleToFit.FILL);
		mMatrix = matInv;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setMaskBorder has built paths.
		if (mPaths == null || getVisibility() != View.VISIBLE)
			return;
		for (Path p : mPaths)
			if (p != null)
				canvas.drawPath(p, mPaint);
	}
}
