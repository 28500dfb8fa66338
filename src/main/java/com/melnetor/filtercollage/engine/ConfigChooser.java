/*
 * Chooses an EGL config for GLSurfaceView. It asks EGL for every config that can render OpenGL ES
 * 2.0, then returns the first one, in EGL's order, whose depth and stencil sizes reach the minimum
 * and whose four colour sizes match exactly. It returns null when none matches.
 */
package com.melnetor.filtercollage.engine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2.0 config with exactly the given colour sizes and at least the given
 * depth and stencil sizes.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
	/**
	 * EGL's renderable-type bit for OpenGL ES 2.0, which EGL10 does not declare.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private int mRedSize;
	private int mGreenSize;
	private int mBlueSize;
	private int mAlphaSize;
	private int mDepthSize;
	private int mStencilSize;
	private int[] mValue = new int[1];

	public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
		mRedSize = r;
		mGreenSize = g;
		mBlueSize = b;
		mAlphaSize = a;
		mDepthSize = depth;
		mStencilSize = stencil;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] attribs = { EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		int[] num = new int[1];
		// The first call passes no array and only fills num with the count, so the array can be
		// sized for the second call.
		egl.eglChooseConfig(display, attribs, null, 0, num);
		EGLConfig[] configs = new EGLConfig[num[0]];
		egl.eglChooseConfig(display, attribs, configs, num[0], num);

		for (EGLConfig config : configs) {
			// For ConfigChooser(8, 8, 8, 8, 16, 0), a config with depth 24 and 5/6/5 colour passes
			// this test but fails the colour test, while one with 8/8/8/8 colour and depth 24 is
			// returned.
			if (getAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) < mDepthSize
					|| getAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) < mStencilSize)
				continue;
			if (getAttrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
					&& getAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
					&& getAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
					&& getAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize)
				return config;
		}
		return null;
	}

	private int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attrib) {
		// A failed query reads as 0, which fails any positive minimum or size; mValue is one
		// scratch slot that every query reuses.
		if (egl.eglGetConfigAttrib(display, config, attrib, mValue))
			return mValue[0];
		return 0;
	}
}
