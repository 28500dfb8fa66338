package com.melnetor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sampled decoding: the picture is read once into memory, its size is read first, and it is
 * decoded at the largest power-of-two reduction that still covers w x h.
 */
public class BitmapUtil {
	private static final String TAG = "BitmapUtil";
	private static final int QUALITY = 95;

	/**
	 * Decodes a content: or file: picture within w x h, turned upright by its EXIF orientation.
	 */
	public static Bitmap getBitmap(Uri uri, Context context, int w, int h) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			Bitmap bmp = decodeSampled(is, w, h);
			return fit(rotate(bmp, ExifUtil.getOrientation(uri, context)), w, h, true);
		} catch (IOException e) {
			DebugUtil.logE(TAG, "getBitmap(uri) failed", e);
			return null;
		}
	}

	/**
	 * Decodes a picture file within w x h, turned upright by its EXIF orientation.
	 */
	public static Bitmap getBitmap(String path, int w, int h) {
		try {
			Bitmap bmp = decodeSampled(new FileInputStream(path), w, h);
			return fit(rotate(bmp, ExifUtil.getOrientation(path)), w, h, true);
		} catch (IOException e) {
			DebugUtil.logE(TAG, "getBitmap(path) failed", e);
			return null;
		}
	}

	/**
	 * Decodes an asset stream within w x h; filter as in Bitmap.createScaledBitmap. The caller
	 * closes the stream.
	 */
	public static Bitmap decodeBitmapFromAsset(InputStream is, int w, int h, boolean filter) {
		try {
			return fit(decodeSampled(is, w, h), w, h, filter);
		} catch (IOException e) {
			DebugUtil.logE(TAG, "decodeBitmapFromAsset failed", e);
			return null;
		}
	}

	/**
	 * An upright w x h thumbnail of a picture file: scaled to cover w x h, then cut from the
	 * centre. Returns null when the file cannot be read or decoded.
	 */
	public static Bitmap getThumbnail(String path, int w, int h, boolean filter) {
		Bitmap bmp;
		try {
			bmp = rotate(decodeSampled(new FileInputStream(path), w, h), ExifUtil.getOrientation(path));
		} catch (IOException e) {
			return null;
		}
		if (bmp == null) {
			return null;
		}
		float scale = Math.max((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(w, Math.round(bmp.getWidth() * scale)),
				Math.max(h, Math.round(bmp.getHeight() * scale)), filter);
		Bitmap thumb = Bitmap.createBitmap(scaled, (scaled.getWidth() - w) / 2, (scaled.getHeight() - h) / 2, w, h);
		if (scaled != bmp && scaled != thumb) {
			scaled.recycle();
		}
		if (bmp != thumb) {
			bmp.recycle();
		}
		return thumb;
	}

	/**
	 * 压缩到内存 at quality 95.
	 */
	public static byte[] SaveBitmapToMemory(Bitmap bmp, Bitmap.CompressFormat format) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(format, QUALITY, bos);
		return bos.toByteArray();
	}

	/**
	 * Reads and closes is. The sample size halves while both sides stay at least w x h, so a
	 * 4000x3000 picture for 1024x1024 decodes at 1/2 (2000x1500).
	 */
	private static Bitmap decodeSampled(InputStream is, int w, int h) throws IOException {
		byte[] data;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int len;
			while ((len = is.read(buff)) != -1) {
				bos.write(buff, 0, len);
			}
			data = bos.toByteArray();
		} finally {
			is.close();
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/** Scales down, keeping the aspect ratio, until the bitmap fits in w x h. */
	private static Bitmap fit(Bitmap bmp, int w, int h, boolean filter) {
		if (bmp == null || (bmp.getWidth() <= w && bmp.getHeight() <= h)) {
			return bmp;
		}
		float scale = Math.min((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
				Math.max(1, Math.round(bmp.getHeight() * scale)), filter);
		if (scaled != bmp) {
			bmp.recycle();
		}
		return scaled;
	}

	/** Turns the bitmap clockwise by degree (a multiple of 90). */
	private static Bitmap rotate(Bitmap bmp, int degree) {
		if (bmp == null || degree % 360 == 0) {
			return bmp;
		}
		Matrix m = new Matrix();
		m.setRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		if (rotated != bmp) {
			bmp.recycle();
		}
		return rotated;
	}
}
