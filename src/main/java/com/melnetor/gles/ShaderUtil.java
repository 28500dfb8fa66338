/*
 * Static helpers for the GL side: compiling shaders and linking programs, making textures,
 * wrapping float arrays for vertex attributes, saving the bound frame buffer as a JPEG and
 * draining the GL error queue. Every method that calls GLES20 needs a current context on the
 * calling thread.
 */
package com.melnetor.gles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ShaderUtil {
	private static final String TAG = "ShaderUtil";

	public static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A failed compile is logged with its info log and reported as shader 0.
		if (compiled[0] == 0) {
			Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			shader = 0;
		}
		return shader;
	}

	public static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		// 链接后着色器可以删除，随程序一起释放
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		// If either shader failed, linking fails here and 0 is returned, so callers test for 0
		// rather than catch an exception.
		if (linked[0] != GLES20.GL_TRUE) {
			Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			program = 0;
		}
		return program;
	}

	public static int createTexture() {
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Clamping with no mipmaps lets ES 2.0 sample textures whose sides are not powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		return ids[0];
	}

	public static FloatBuffer createFloatBuffer(float[] values) {
		// The buffer is direct, in native order, with four bytes per float, so GL can read it in
		// place.
		FloatBuffer buf = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// The position goes back to 0 so that glVertexAttribPointer reads from the first value.
		buf.put(values).position(0);
		return buf;
	}

	/**
	 * Reads width x height RGBA pixels of the bound frame buffer (row 0 is the picture's top),
	 * puts the watermark at the bottom right as FilterGridEngine.addWarterMark does, and writes
	 * a JPEG to path. A null watermark writes the picture alone.
	 */
	public static void glReadPixelsToFile(Bitmap watermark, int width, int height, String path) {
		ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		buf.position(0);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buf);

		if (watermark != null) {
			float markW = watermark.getWidth();
			float markH = watermark.getHeight();
			// For a 1000x800 frame, pad is 18 and newH is 30. A 200x50 mark then gets newW = 120,
			// so it spans x 862 to 982 and y 752 to 782.
			float pad = (height + width) / 100.0f;
			float newH = (height + width) / 60.0f;
			float newW = newH * markW / markH;
			float left = width - newW - pad;
			float top = height - newH - pad;
			Canvas canvas = new Canvas(bmp);
			canvas.drawBitmap(watermark, null, new RectF(left, top, left + newW, top + newH), null);
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The bitmap is recycled even when the write fails; the watermark stays with the
			// caller.
			bmp.recycle();
		}
	}

	public static void checkGlError(String op) {
		int error;
		// GL can hold several error flags at once, so errors are read until GL_NO_ERROR comes
		// back.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
		}
	}
}
