/*
 * Hosts five star groups on one view and starts them in a staggered cascade: group 0 at once, and
 * groups 1 to 4 after 1, 1.5, 2 and 2.5 seconds through this view's own handler messages 4 to 7.
 * onDraw lets every group paint on each redraw, and each group asks this view to redraw as its
 * animation steps. recycleStar cancels the delayed starts and every group's animation before
 * freeing their bitmaps.
 */
package com.melnetor.util.starWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * Holds five star groups of 2, 3, 2, 3 and 3 stars. Call SetView before LoadStarImage, since each
 * group copies the size when built. LoadStarImage must come before playStar or onDraw.
 */
public class StarView extends View {
	int view_height = 0;
	int view_width = 0;
	int MAX_SPEED = 20;
	
	private StarCtrlWidget[] starWidgets = null;
	
	public StarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void LoadStarImage() {
		starWidgets = new StarCtrlWidget[5];
		int[] counts = {2, 3, 2, 3, 3};
		for (int i = 0; i < starWidgets.length; i++) {
			starWidgets[i] = new StarCtrlWidget(this, counts[i], view_height, view_width);
		}
	}

	public void SetView(int height, int width) {
		view_height = height;
		view_width = width;
	}

	public void playStar() {
		starWidgets[0].playStar();
		
		mHandler.sendEmptyMessageDelayed(4, 1*1000);
		mHandler.sendEmptyMessageDelayed(5, (long) (1.5*1000));
		mHandler.sendEmptyMessageDelayed(6, 2*1000);
		mHandler.sendEmptyMessageDelayed(7, (long) (2.5*1000));
	}

	private void stopStar() {
		 mHandler.removeMessages(4);
		 mHandler.removeMessages(5);
		 mHandler.removeMessages(6);
		 mHandler.removeMessages(7);
		
		for (int i = 0; i < starWidgets.length; i++) {
			starWidgets[i].stopStar();
		}
	}

	public void recycleStar() {
		// Stopping first clears pending messages, so no group restarts after its bitmap is freed.
		// A later playStar on a group decodes the bitmap again.
		stopStar();
		
		for (int i = 0; i < starWidgets.length; i++) {
			starWidgets[i].recycleBmp();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 4) {
				starWidgets[1].playStar();				
			}else if (msg.what == 5) {
				starWidgets[2].playStar();
			}else if (msg.what == 6) {
				starWidgets[3].playStar();
			}else if (msg.what == 7) {
				starWidgets[4].playStar();
			}
		}
	};

	@Override
	public void onDraw(Canvas canvas) {// 刷新星星
		super.onDraw(canvas);
		
		// Groups paint in array order, so later groups draw over earlier ones where they overlap.
		for (int i = 0; i < starWidgets.length; i++) {
			starWidgets[i].canvasStarView(canvas);
		}
	}
}
