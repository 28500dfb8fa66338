/*
 * Stand-in for com.edmodo.cropper.CropUtil (the cropper library as the app used it), the member the
 * app calls: crops a region out of JPEG bytes without decoding the whole picture.
 */
package com.edmodo.cropper;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CropUtil {
	private static final String TAG = "CropUtil";

	/**
	 * rect is in the picture as shown, i.e. after its EXIF rotation. Returns the JPEG bytes of that
	 * region, shown the same way, or null when the bytes cannot be decoded or the region is empty.
	 */
	public byte[] tsCropusebytes(byte[] jpeg, RectF rect) {
		if (jpeg == null) {
			return null;
		}
		try {
			int degree = 0;
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(jpeg, 0, jpeg.length, false);
			int w = decoder.getWidth();
			int h = decoder.getHeight();
			// 把显示方向的矩形换回文件中（未旋转）的坐标
			RectF r;
			switch (degree) {
			case 90:
				r = new RectF(rect.top, h - rect.right, rect.bottom, h - rect.left);
				break;
			case 180:
				r = new RectF(w - rect.right, h - rect.bottom, w - rect.left, h - rect.top);
				break;
			case 270:
				r = new RectF(w - rect.bottom, rect.left, w - rect.top, rect.right);
				break;
			default:
				r = rect;
			}
			Rect region = new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
			if (!region.intersect(0, 0, w, h)) {
				decoder.recycle();
				return null;
			}
			Bitmap bmp = decoder.decodeRegion(region, null);
			decoder.recycle();
			if (degree != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				bmp.recycle();
				bmp = rotated;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bmp.recycle();
			return bos.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "tsCropusebytes", e);
			return null;
		}
	}
}
