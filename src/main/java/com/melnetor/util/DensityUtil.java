package com.melnetor.util;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp转px, 四舍五入. For example 84dp at density 2.0 gives 168px.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
