package com.melnetor.util;

import android.os.Build;

public class ApiHelper {
	/** MediaStore.MediaColumns.WIDTH and HEIGHT exist from API 16 (Jelly Bean). */
	public static final boolean HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT =
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
}
