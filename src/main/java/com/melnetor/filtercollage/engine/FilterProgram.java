/*
 * Wraps one compiled shader program that draws a texture over the whole viewport as a four-vertex
 * triangle strip. The constructor loads and links the shaders, so the constructor and every other
 * method need the GL context current on the calling thread. The setters only store the image,
 * mask, mask index and strength. draw binds these to texture units 0 and 1 and to the uniforms,
 * then draws. setImageTexture must be called before draw, and recycle frees the program.
 */
package com.melnetor.filtercollage.engine;

import android.opengl.GLES20;

import com.melnetor.filtercollage.resource.Filter;
import com.melnetor.gles.ShaderUtil;
import com.melnetor.gles.Texture;

import java.nio.FloatBuffer;

/**
 * One GLSL pass of a filter over a full-screen quad. The shaders come from the filter's folder:
 * fragment.glsl, and vertex.glsl when it has one, otherwise Filter.EMPTY's shared one.
 * Uniforms: uImage, uMask (samplers), uMaskIndex (the region drawn), uStrength.
 */
public class FilterProgram {
	private static final String VERTEX_FILE = "vertex.glsl";
	private static final String FRAGMENT_FILE = "fragment.glsl";
	/**
	 * Clip-space corners in strip order (bottom-left, bottom-right, top-left, top-right), paired
	 * index by index with the texture coordinates.
	 */
	private static final float[] VERTEXS = { -1, -1, 1, -1, -1, 1, 1, 1 };
	// 纹理的第0行在t=0，画到FBO里方向不变
	private static final float[] TEX_COORDS = { 0, 0, 1, 0, 0, 1, 1, 1 };

	private Filter mFilter = null;
	private int mProgram = 0;
	private FloatBuffer mVertexBuffer = null;
	private FloatBuffer mTexCoordBuffer = null;
	private Texture mTexImage = null;
	private Texture mTexMask = null;
	private int mMaskIndex = 0;
	private float mStrength = 1.0f;

	public FilterProgram(Filter filter) {
		this(filter, TEX_COORDS);
	}

	protected FilterProgram(Filter filter, float[] texCoords) {
		mFilter = filter;
		String vs = filter.loadStringFile(VERTEX_FILE);
		// loadStringFile gives null when the filter's folder has no vertex.glsl, so the shared
		// vertex shader is used instead.
		if (vs == null)
			vs = Filter.EMPTY.loadStringFile(VERTEX_FILE);
		// createProgram returns 0 when compiling or linking fails, and that 0 is kept as the
		// program.
		mProgram = ShaderUtil.createProgram(vs, filter.loadStringFile(FRAGMENT_FILE));
		mVertexBuffer = ShaderUtil.createFloatBuffer(VERTEXS);
		mTexCoordBuffer = ShaderUtil.createFloatBuffer(texCoords);
	}

	/**
	 * 滤镜自己的参数都写在它的着色器里，这里只启用它的程序
	 */
	public void setFilterParams() {
		GLES20.glUseProgram(mProgram);
	}

	public void setImageTexture(Texture tex) {
		mTexImage = tex;
	}

	public void setMaskTexture(Texture tex) {
		mTexMask = tex;
	}

	/**
	 * Only pixels whose mask colour gives this index (as FilterGridLayout.colorToIndex) change.
	 */
	public void setMaskIndex(int index) {
		mMaskIndex = index;
	}

	public void setStrength(float strength) {
		mStrength = strength;
	}

	public void setUniformMatrix3fv(String name, float[] value) {
		GLES20.glUseProgram(mProgram);
		GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(mProgram, name), 1, false, value, 0);
	}

	public void draw() {
		GLES20.glUseProgram(mProgram);

		// Attribute and uniform locations are looked up by name on every draw rather than cached.
		int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
		int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexImage.getId());
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uImage"), 0);
		// With no mask, unit 1 and uMask are left as they were.
		if (mTexMask != null) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexMask.getId());
			GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uMask"), 1);
			// Unit 0 is made active again so that later texture binds land on the image unit.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		}
		// The index is sent as a float, so 3 becomes 3.0; glUniform1f needs uMaskIndex to be a
		// float uniform in the shader.
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uMaskIndex"), mMaskIndex);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uStrength"), mStrength);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
	}

	public void recycle() {
		GLES20.glDeleteProgram(mProgram);
		// Zeroing the handle makes a second recycle harmless, because GL ignores a delete of
		// program 0.
		mProgram = 0;
	}

	public Filter getFilter() {
		return mFilter;
	}
}
