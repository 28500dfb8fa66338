package com.melnetor.gles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A 2D texture and its size. Row 0 of the bitmap is at t = 0.
 */
public class Texture {
	private int mTexId = 0;
	private int mWidth = 0;
	private int mHeight = 0;

	public Texture() {
	}

	/**
	 * Wraps a texture that someone else owns, such as an FBO's.
	 */
	Texture(int texId, int width, int height) {
		mTexId = texId;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * The bitmap stays with the caller and is not recycled.
	 */
	public void load(Bitmap bmp) {
		if (mTexId == 0) {
			mTexId = ShaderUtil.createTexture();
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexId);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		mWidth = bmp.getWidth();
		mHeight = bmp.getHeight();
	}

	public void load(byte[] data) {
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		load(bmp);
		bmp.recycle();
	}

	public int getId() {
		return mTexId;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void recycle() {
		if (mTexId != 0) {
			GLES20.glDeleteTextures(1, new int[] { mTexId }, 0);
			mTexId = 0;
		}
		mWidth = 0;
		mHeight = 0;
	}
}
