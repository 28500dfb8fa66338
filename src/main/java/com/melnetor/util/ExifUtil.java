/*
 * Both entry points read the orientation tag, either by file path or from a ContentResolver
 * stream, and share toDegree for the mapping; an IOException never escapes either.
 */
package com.melnetor.util;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * EXIF方向转为顺时针角度 (0, 90, 180, 270). Unreadable or untagged pictures give 0.
 */
public class ExifUtil {
	private static final String TAG = "ExifUtil";

	public static int getOrientation(String path) {
		try {
			return toDegree(new ExifInterface(path));
		} catch (IOException e) {
			// The path form fails quietly, while the Uri form logs the failure.
			return 0;
		}
	}

	public static int getOrientation(Uri uri, Context context) {
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			return toDegree(new ExifInterface(is));
		} catch (IOException e) {
			DebugUtil.logE(TAG, "getOrientation(uri) failed", e);
			return 0;
		} finally {
			// The stream is closed whether the read succeeded or not; a failing close is ignored,
			// since the angle is already decided.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static int toDegree(ExifInterface exif) {
		// Mirrored orientations fall to the default, so they give 0 as well.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}
}
