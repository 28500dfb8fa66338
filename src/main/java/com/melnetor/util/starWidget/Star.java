package com.melnetor.util.starWidget;

import android.graphics.Point;

/**
 * One star: its position, its drawn size at scale 1, and the scale steps of one pulse.
 */
public class Star {
	public Point coordinate;
	public float mOriginSize;
	/** Steps from small to full size; StarCtrlWidget draws index 6 on the first frame. */
	public float[] scaleGoup = { 0.2f, 0.35f, 0.5f, 0.65f, 0.8f, 0.9f, 1.0f };

	public Star(int x, int y, int speed) {
		coordinate = new Point(x, y);
	}
}
