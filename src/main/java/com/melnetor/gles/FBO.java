/*
 * Holds a frame buffer whose colour attachment is its own texture. The calls go initFBO, then
 * setTexSize, then bindFrameBuffer, drawing and unbindFrameBuffer as often as needed, with the
 * result read through getTexture, and uninitFBO last. Calling bindFrameBuffer before setTexSize
 * leaves it no Texture to size the viewport from.
 */
package com.melnetor.gles;

import android.opengl.GLES20;

/**
 * A frame buffer drawing into its own texture.
 */
public class FBO {
	private int mFrameBuffer = 0;
	private int mTexId = 0;
	private Texture mTexture = null;

	public void initFBO() {
		int[] ids = new int[1];
		GLES20.glGenFramebuffers(1, ids, 0);
		mFrameBuffer = ids[0];
		mTexId = ShaderUtil.createTexture();
	}

	public void setTexSize(int width, int height) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexId);
		// Storage is allocated with no data, so the contents are undefined until something is
		// drawn.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, mTexId, 0);
		// The default frame buffer is bound again so that later drawing does not land here.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		mTexture = new Texture(mTexId, width, height);
	}

	/**
	 * The viewport takes the texture size and the buffer is cleared to black (mask index 0).
	 */
	public void bindFrameBuffer() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
		GLES20.glViewport(0, 0, mTexture.getWidth(), mTexture.getHeight());
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	public void unbindFrameBuffer() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	public Texture getTexture() {
		return mTexture;
	}

	public void uninitFBO() {
		GLES20.glDeleteFramebuffers(1, new int[] { mFrameBuffer }, 0);
		GLES20.glDeleteTextures(1, new int[] { mTexId }, 0);
		mFrameBuffer = 0;
		mTexId = 0;
	}
}
