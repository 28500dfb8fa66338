package com.melnetor.filtercollage.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melnetor.filtercollage.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of every template (mask, mask category, filter, filter category): a folder under assets
 * named by mRoot. Files are read as stored; nothing is decoded.
 */
public class TemplateEncrypt {
	private static final String THUMB_FILE = "thumb.png";
	// 未另外指定颜色时，与"原图"项相同的底色
	private static final int DEF_THUMB_COLOR = 0xcd72b3b6;

	public String mRoot = null;

	public TemplateEncrypt(String path) {
		mRoot = path;
	}

	/**
	 * Returns null when the file is missing.
	 */
	public String loadStringFile(String name) {
		InputStream in = null;
		try {
			in = AppConfig.getInstance().appContext.getAssets().open(mRoot + "/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Returns null when the file is missing.
	 */
	public Bitmap createBitmap(String name) {
		InputStream in = null;
		try {
			in = AppConfig.getInstance().appContext.getAssets().open(mRoot + "/" + name);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	private void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public Bitmap getThumbnail() {
		return createBitmap(THUMB_FILE);
	}

	public int getThumbColor() {
		return DEF_THUMB_COLOR;
	}

	/**
	 * 目录名即显示的名字，如 filters/Classic/Warm 为 Warm
	 */
	public String getName() {
		return mRoot.substring(mRoot.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		return mRoot;
	}
}
