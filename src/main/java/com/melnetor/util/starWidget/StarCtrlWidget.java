/*
 * Animates one group of star bitmaps over a host view by pulsing its stars one after another. The
 * handler drives a shared step counter, index: message 1 raises it through the star's scaleGoup
 * table and message 2 lowers it back. Each step is 50 ms apart and asks the view to redraw.
 * mCurrentIndex then moves to the next star, and after the last one message 3 scatters the stars
 * to new random spots and starts again. canvasStarView, called from the view's draw, reads index
 * and mCurrentIndex to size each star. stopStar cancels pending messages, and isShow makes any
 * message that slips through do nothing.
 */
package com.melnetor.util.starWidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.R;

import java.util.Random;

public class StarCtrlWidget {
	
	private View view;
	private Star[] stars;
	public int MAX_STAR_COUNT;//最大star个数

	private int mCurrentIndex;
	
	private boolean isSingleShow = false;

	int view_height = 0;
	int view_width = 0;
	int MAX_SPEED = 20;

	private Random random = new Random();
	private int index;
	int bmpW = 0;
	int bmpH = 0;
	Bitmap bitmap_star = null;
	
	private boolean isShow = true;
	
	/**
	 * view_width must be positive, because a star at x 0 in a zero-width view triggers the wrap in
	 * canvasStarView and random.nextInt rejects a zero bound.
	 */
	public StarCtrlWidget(View view, int starCount, int view_height, int view_width) {
		this.view = view;
		this.MAX_STAR_COUNT = starCount;
		this.view_height = view_height;
		this.view_width = view_width;
		stars = new Star[MAX_STAR_COUNT];
		bitmap_star = BitmapFactory.decodeResource(AppConfig.getInstance().appContext.getResources(),
				R.drawable.star);
		bmpW = bitmap_star.getWidth();// 星星图片宽度
		bmpH = bitmap_star.getHeight();// 星星图片高度
		addRandomStars();
	}
	
	public void playStar() {
		isShow = true;
		if (bitmap_star == null) {
			bitmap_star = BitmapFactory.decodeResource(AppConfig.getInstance().appContext.getResources(),
					R.drawable.star);
		}
		mHandler.sendEmptyMessage(1);
	}
  
	public void stopStar() {
		isShow = false;
		mHandler.removeMessages(1);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
	}
	
	public void recycleBmp() {
		if (bitmap_star != null && !bitmap_star.isRecycled()) {
			bitmap_star.recycle();
			bitmap_star = null;
		}
	}

	public void addRandomStars() {
		for (int i = 0; i < MAX_STAR_COUNT; i++) {
			//开始坐标
			int random_x = (int) (view_width * random.nextFloat());
			int random_y = (int) (view_height * random.nextFloat());
			stars[i] = new Star(random_x, random_y, random.nextInt(MAX_SPEED));
			
			// The first three stars get levels 5, 4 and 3, and the rest get 2. The integer
			// division happens before the float cast, so with bmpW 40 the sizes are 40, 32, 24 and
			// 16 pixels.
			int level = 5-i;
			if (i >= 3) {
				level = 2;
			}
			stars[i].mOriginSize = (level * bmpW)/5 * 1.f;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isShow) {
				return;
			}
			if (msg.what == 1) {
				if (index < stars[0].scaleGoup.length - 1) {
					index++;

					view.postInvalidate();
					mHandler.sendEmptyMessageDelayed(1, 50);
				} else {
					index = stars[0].scaleGoup.length - 1;
					mHandler.sendEmptyMessageDelayed(2, 50);
				}
			} else if (msg.what == 2) {
				if (index > 0) {
					view.postInvalidate();
					index--;
					mHandler.sendEmptyMessageDelayed(2, 50);
				} else {
					index = 0;
					
					// mCurrentIndex advances after each complete pulse. After the last star it
					// resets and starts a new round.
					if (mCurrentIndex == MAX_STAR_COUNT - 1) {
						mCurrentIndex = 0;
						mHandler.sendEmptyMessage(3);
					} else {
						mCurrentIndex++;
						mHandler.sendEmptyMessageDelayed(1, 50);
					}
				}
			} else if (msg.what == 3){
				addRandomStars();
				playStar();
			}
		}
	};

	public void canvasStarView(Canvas canvas) {// 刷新星星

		for (int i = 0; i < MAX_STAR_COUNT; i++) {
			// A star at or past the right or bottom edge moves back to the top row at a random x.
			if ((stars[i].coordinate.x >= view_width)
					|| stars[i].coordinate.y >= view_height) {
				stars[i].coordinate.y = 0;
				stars[i].coordinate.x = random.nextInt(view_width);
			}

			// Only the pulsing star uses the live step, and the others draw at step 0. On the very
			// first draw the first star uses step 6 once, and isSingleShow then stays true.
			int currIndex = 0;
			if (isSingleShow) {
				if (mCurrentIndex==i) {
					currIndex = index;
				}
			}else {
				currIndex = 6;
				isSingleShow = true;
			}

			canvasStar(canvas, stars[i], currIndex);
		}
	}

	private void canvasStar(Canvas canvas, Star star, int index) {
		if (bitmap_star != null) {
			Matrix matrix = new Matrix();
			// The scale is the star's target width over the bitmap width, times the current step
			// factor: mOriginSize 32, bmpW 40 and a factor of 1 give 0.8. Scaling pivots on the
			// bitmap's centre at the translated position.
			float scale = star.mOriginSize * star.scaleGoup[index] * 1.f/bmpW *1.f;
			float x = star.coordinate.x;
			float y = star.coordinate.y;
			matrix.postTranslate(x, y);
			matrix.postScale(scale, scale, bmpW/2+x, bmpH/2+y);
			
			canvas.drawBitmap(bitmap_star, matrix, null);
		}
	}
}
