/*
 * Runs a GPU pipeline that applies a separate filter and tone settings to each block of a mask
 * over one image. setMask supplies the block count and, per block, a filter plus strength,
 * brightness, contrast and saturation; each program is given the mask and a block index so its
 * effect is confined to that block. process chains passes through two alternating FBOs: first
 * every block's filter, then brightness, contrast and saturation passes, each reading the previous
 * pass's output. The final texture is kept in mTexOut, which draw and save use, so process must
 * run before either.
 */
package com.melnetor.filtercollage.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.melnetor.filtercollage.resource.Filter;
import com.melnetor.filtercollage.resource.Mask;
import com.melnetor.gles.FBO;
import com.melnetor.gles.ShaderUtil;
import com.melnetor.gles.Texture;

public class FilterGridEngine {

	/**
	 * Caps the number of blocks; every per-block setter and getter indexes arrays of this size.
	 */
	public final static int MAX_FILTER_NUM = 8;
	public final static float DEF_STRENGTH = 1.0f;
	/**
	 * process treats tone values within 0.01 of 0.5 as no change and skips that pass.
	 */
	public final static float DEF_BRIGHTNESS = 0.5f;
	public final static float DEF_CONTRAST = 0.5f;
	public final static float DEF_SATURATION = 0.5f;
	private Texture mTexRoot = null;
	private Texture mTexMask = null;
	private int mMaskBlockCount = 0;
	private MaskTransformer mMaskTransformer = null;
	private FilterProgram[] mFilters = null;
	private float[] mStrength = null;
	private float[] mBrightness = null;
	private float[] mContrast = null;
	private float[] mSaturation = null;

	private FBO[] mFBO = null;
	private FilterProgram mBrightnessProgram = null;
	private FilterProgram mContrastProgram = null;
	private FilterProgram mSaturationProgram = null;
	private RenderProgram mRenderProgram = null;
	private Texture mTexOut = null;

	public FilterGridEngine() {
		mTexRoot = new Texture();
		mTexMask = new Texture();
		mFilters = new FilterProgram[MAX_FILTER_NUM];
		mStrength = new float[MAX_FILTER_NUM];
		mBrightness = new float[MAX_FILTER_NUM];
		mContrast = new float[MAX_FILTER_NUM];
		mSaturation = new float[MAX_FILTER_NUM];
		for (int i = 0; i < MAX_FILTER_NUM; i++) {
			mStrength[i] = DEF_STRENGTH;
			mBrightness[i] = DEF_BRIGHTNESS;
			mContrast[i] = DEF_CONTRAST;
			mSaturation[i] = DEF_SATURATION;
		}
		// Two buffers let each pass read the texture the other one wrote, since a pass cannot
		// sample the buffer it renders into.
		mFBO = new FBO[2];
		for (int i = 0; i < mFBO.length; i++) {
			mFBO[i] = new FBO();
			mFBO[i].initFBO();
		}

		mBrightnessProgram = new FilterProgram(Filter.BRIGHTNESS);
		mContrastProgram = new FilterProgram(Filter.CONTRAST);
		mSaturationProgram = new FilterProgram(Filter.SATURATION);
		mRenderProgram = new RenderProgram(Filter.EMPTY);
	}

	public void setImage(Bitmap img) {
		// Both FBOs are resized to the image, so an image must be set before process.
		mTexRoot.load(img);
		for (int i = 0; i < mFBO.length; i++)
			mFBO[i].setTexSize(mTexRoot.getWidth(), mTexRoot.getHeight());
	}

	public void setImage(byte[] img) {
		mTexRoot.load(img);
		for (int i = 0; i < mFBO.length; i++)
			mFBO[i].setTexSize(mTexRoot.getWidth(), mTexRoot.getHeight());
	}

	/**
	 * Copies settings for the first getCount blocks, so each array from the mask needs at least
	 * that many entries and the count may not exceed 8. A null mask bitmap keeps the previously
	 * loaded mask texture. The transformer is created once and kept while the mask allows
	 * transforms.
	 */
	public void setMask(Mask mask) {
		
		if(mask.getMask()!=null)
			mTexMask.load(mask.getMask());
		mMaskBlockCount = mask.getCount();
		for (int i = 0; i < mMaskBlockCount; i++) {
			setFilter(i, mask.getFilters()[i]);
			setStrength(i, mask.getFilterStrengths()[i]);
			setBrightness(i, mask.getFilterBrightness()[i]);
			setContrast(i, mask.getFilterContrast()[i]);
			setSaturation(i, mask.getFilterSaturation()[i]);
		}
		if (mask.allowTransform()) {
			if (mMaskTransformer == null) {
				mMaskTransformer = new MaskTransformer();
				mMaskTransformer.setMask(mTexMask);
			}
		} else {
			if (mMaskTransformer != null) {
				mMaskTransformer.recycle();
				mMaskTransformer = null;
			}
		}
	}

	public void setMaskTransformMatrix(Matrix mat) {
		if (mMaskTransformer != null)
			mMaskTransformer.setMatrix(mat);
	}

	/**
	 * Recycles the old program first; null leaves the block with no filter pass.
	 */
	public void setFilter(int index, Filter filter) {
		if (mFilters[index] != null)
			mFilters[index].recycle();
		if (filter != null)
			mFilters[index] = new FilterProgram(filter);
		else
			mFilters[index] = null;
	}

	public Filter getFilter(int index) {
		// -1 stands for no block and returns null, as does a block without a filter.
		if (index != -1) {
			FilterProgram fp = mFilters[index];
			if (fp != null) {
				return fp.getFilter();
			}
		}
		return null;
	}

	public void setStrength(int index, float strength) {
		mStrength[index] = strength;
	}

	public float getStrength(int index) {
		return mStrength[index];
	}

	public void setBrightness(int index, float strength) {
		mBrightness[index] = strength;
	}

	public float getBrightness(int index) {
		return mBrightness[index];
	}
	
	public void setContrast(int index, float strength) {
		mContrast[index] = strength;
	}

	public float getContrast(int index) {
		return mContrast[index];
	}
	
	public void setSaturation(int index, float strength) {
		mSaturation[index] = strength;
	}

	public float getSaturation(int index) {
		return mSaturation[index];
	}

	
	public Texture process() {
		int width = mTexRoot.getWidth();
		int height = mTexRoot.getHeight();
		// Zero width means no image has been loaded yet, so there is nothing to process.
		if (width == 0)
			return null;

		Texture texImage = mTexRoot;
		Texture texMask = mTexMask;
		// With a transformer, its transformed mask replaces the raw one for every pass.
		if (mMaskTransformer != null) {
			texMask = mMaskTransformer.getTransformedMask();
		}
		// Counts passes across all four stages, and the modulo alternates buffers. Example: block
		// 0 has a filter and block 1 only brightness 0.8; the filter pass writes FBO 0, the
		// brightness pass reads that texture and writes FBO 1, and FBO 1's texture is the result.
		int bufferIndex = 0;
		
		for (int i = 0; i < mMaskBlockCount; i++) {
			FilterProgram prog = mFilters[i];
			float strength = mStrength[i];

		
			// A block with no filter uses no pass and does not advance the buffer index.
			if (prog != null) {
				bufferIndex = bufferIndex % mFBO.length;
				mFBO[bufferIndex].bindFrameBuffer();
			
				prog.setFilterParams();
				prog.setImageTexture(texImage);
				prog.setMaskTexture(texMask);
				prog.setMaskIndex(i);
				prog.setStrength(strength);
				prog.draw();

				mFBO[bufferIndex].unbindFrameBuffer();
				// The next pass reads this buffer's texture while writing the other one.
				texImage = mFBO[bufferIndex].getTexture();
				bufferIndex++;
			}
		}

		for (int i = 0; i < mMaskBlockCount; i++) {
			
			float brightness = mBrightness[i];
			if(brightness > 0.49 && brightness < 0.51)
				continue;

			bufferIndex = bufferIndex % mFBO.length;
			mFBO[bufferIndex].bindFrameBuffer();
			mBrightnessProgram.setImageTexture(texImage);
			mBrightnessProgram.setMaskTexture(texMask);
			mBrightnessProgram.setMaskIndex(i);
			mBrightnessProgram.setStrength(brightness);
			mBrightnessProgram.draw();
			mFBO[bufferIndex].unbindFrameBuffer();
			texImage = mFBO[bufferIndex].getTexture();
			bufferIndex++;
		}
		
		for (int i = 0; i < mMaskBlockCount; i++) {		
			float contrast = mContrast[i];
			if(contrast > 0.49 && contrast < 0.51)
				continue;

			bufferIndex = bufferIndex % mFBO.length;
			mFBO[bufferIndex].bindFrameBuffer();
			mContrastProgram.setImageTexture(texImage);
			mContrastProgram.setMaskTexture(texMask);
			mContrastProgram.setMaskIndex(i);
			mContrastProgram.setStrength(contrast);
			mContrastProgram.draw();
			mFBO[bufferIndex].unbindFrameBuffer();
			texImage = mFBO[bufferIndex].getTexture();
			bufferIndex++;
		}
		
		for (int i = 0; i < mMaskBlockCount; i++) {		
			float saturation = mSaturation[i];
			if(saturation > 0.49 && saturation < 0.51)
				continue;

			bufferIndex = bufferIndex % mFBO.length;
			mFBO[bufferIndex].bindFrameBuffer();
			mSaturationProgram.setImageTexture(texImage);
			mSaturationProgram.setMaskTexture(texMask);
			mSaturationProgram.setMaskIndex(i);
			mSaturationProgram.setStrength(saturation);
			mSaturationProgram.draw();
			mFBO[bufferIndex].unbindFrameBuffer();
			texImage = mFBO[bufferIndex].getTexture();
			bufferIndex++;
		}
		// If no pass ran, the output is the root texture itself.
		mTexOut = texImage;
		return mTexOut;
	}

	public void draw() {
		// Nothing is drawn before process has produced an output.
		if (mTexOut == null)
			return;
		mRenderProgram.setImageTexture(mTexOut);
		mRenderProgram.draw();
	}

	public void drawOriginal() {
		mRenderProgram.setImageTexture(mTexRoot);
		mRenderProgram.draw();
	}

	/**
	 * Renders mTexOut through an empty filter into a temporary FBO of the output size, reads its
	 * pixels into the file together with the watermark, then frees the FBO and program. The
	 * viewport is set to the image size because it may differ from the screen's. Returns the saved
	 * width and height.
	 */
	public Point save(String filePath, Bitmap watermark) {
		int width = mTexOut.getWidth();
		int height = mTexOut.getHeight();
		FilterProgram prog = new FilterProgram(Filter.EMPTY);
		prog.setImageTexture(mTexOut);
		prog.setMaskTexture(mTexMask);

		FBO fbo = new FBO();
		fbo.initFBO();
		fbo.setTexSize(width, height);
		fbo.bindFrameBuffer();
		GLES20.glViewport(0, 0, width, height);
		prog.draw();
		ShaderUtil.glReadPixelsToFile(watermark, width, height, filePath);
		ShaderUtil.checkGlError("glReadPixelsToFile");

		fbo.unbindFrameBuffer();
		fbo.uninitFBO();
		prog.recycle();
		return new Point(width, height);
	}

	/**
	 * Scales the mark to a height of (w+h)/60, keeps its aspect, and places it bottom right with
	 * padding (w+h)/100: a 1000x800 image and a 200x100 mark give a 60x30 rectangle at left 922,
	 * top 752.
	 */
	private void addWarterMark(Bitmap img, Bitmap warterMark) {
		float imgW = img.getWidth();
		float imgH = img.getHeight();
		float markW = warterMark.getWidth();
		float markH = warterMark.getHeight();
		float pad = (imgH + imgW) / 100.0f;
		final float R = 60.0f;
		float newH = (imgH + imgW) / R;
		float newW = newH * markW / markH;
		float left = imgW - newW - pad;
		float top = imgH - newH - pad;
		RectF rc = new RectF(left, top, left + newW, top + newH);
		Canvas canvas = new Canvas(img);
		canvas.drawBitmap(warterMark, null, rc, null);
	}

	/**
	 * Frees every texture, FBO and program and nulls the fields, so the engine cannot be used
	 * afterwards.
	 */
	public void recycle() {
		mTexRoot.recycle();
		mTexRoot = null;
		mTexMask.recycle();
		mTexMask = null;
		for (FilterProgram prog : mFilters) {
			if (prog != null)
				prog.recycle();
		}
		mFilters = null;
		for (FBO fbo : mFBO) {
			fbo.uninitFBO();
		}
		mFBO = null;
		mBrightnessProgram.recycle();
		mBrightnessProgram = null;
		mContrastProgram.recycle();
		mContrastProgram = null;
		mSaturationProgram.recycle();
		mSaturationProgram = null;
		mRenderProgram.recycle();
		mRenderProgram = null;
		if (mMaskTransformer != null) {
			mMaskTransformer.recycle();
			mMaskTransformer = null;
		}
	}
}
