/*
 * Runs OpenGL ES 2.0 work on one dedicated thread that the constructor starts. That thread sets up
 * EGL, then takes runnables from a blocking queue and runs them one at a time in queue order; any
 * thread may call queueEvent. destroy queues a runnable that sets mQuit. The loop then stops,
 * releases EGL in the finally block and ends, and destroy's join waits for that. Runnables queued
 * after that marker never run.
 */
package com.melnetor.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * An offscreen OpenGL ES 2.0 context (1x1 pbuffer) current on its own thread. Queued runnables
 * run there in order; destroy() waits for them, then releases the context.
 */
public class GLEnv {
	private LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
	private Thread mThread = null;
	private boolean mQuit = false;

	private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

	public GLEnv() {
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				initEGL();
				try {
					while (!mQuit) {
						// take blocks while the queue is empty, so the thread waits without
						// polling.
						mQueue.take().run();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					releaseEGL();
				}
			}
		}, "GLEnv");
		mThread.start();
	}

	private void initEGL() {
		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(mDisplay, version, 0, version, 1);

		int[] attribs = {
			EGL14.EGL_RED_SIZE, 8,
			EGL14.EGL_GREEN_SIZE, 8,
			EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_ALPHA_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
			EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] num = new int[1];
		// At most one matching config is requested, and configs[0] is used.
		EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, num, 0);

		int[] ctxAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT, ctxAttribs, 0);
		int[] surfaceAttribs = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
		// eglMakeCurrent needs a surface, and a 1x1 pbuffer serves for that.
		mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0], surfaceAttribs, 0);
		EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
	}

	private void releaseEGL() {
		EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(mDisplay, mSurface);
		EGL14.eglDestroyContext(mDisplay, mContext);
		EGL14.eglTerminate(mDisplay);
	}

	public void queueEvent(Runnable r) {
		mQueue.add(r);
	}

	/**
	 * Returns once every runnable queued before it has run and the context is released.
	 */
	public void destroy() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// mQuit is written and read only on the GL thread, so the loop sees it at its next
				// check.
				mQuit = true;
			}
		});
		try {
			// If destroy were called from the GL thread itself, this join would wait forever.
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
