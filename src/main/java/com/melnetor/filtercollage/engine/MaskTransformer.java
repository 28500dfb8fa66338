/*
 * Supplies the mask texture either as given or moved by a 3x3 transform. getTransformedMask
 * returns the source texture when no matrix is set. Otherwise it draws the texture through the
 * TRANSFORM program into an FBO sized by setMask and returns that FBO's texture. setMask must come
 * before use, and recycle frees the FBO and program but not the source texture.
 */
package com.melnetor.filtercollage.engine;

import android.graphics.Matrix;

import com.melnetor.filtercollage.resource.Filter;
import com.melnetor.gles.FBO;
import com.melnetor.gles.Texture;

public class MaskTransformer {
	private Matrix mMaskMatrix = null;
	private FilterProgram mMaskFilter = null;
    private Texture mMaskTex = null;
    private FBO mFBO = null;
    private float[] mMatTmp = null;

    public MaskTransformer(){
    	mMatTmp = new float[9];
    	
    	mFBO = new FBO();
    	mFBO.initFBO();
        mMaskFilter = new FilterProgram(Filter.TRANSFORM);
    }    
	public void setMask(Texture tex){
		mMaskTex = tex;

		mFBO.setTexSize(tex.getWidth(), tex.getHeight());
	}
	public void setMatrix(Matrix mat){
		mMaskMatrix = mat;
	}
	public Texture getTransformedMask(){		
		if(mMaskMatrix == null)
			return mMaskTex;
		else{
			mMaskMatrix.getValues(mMatTmp);
	    	mFBO.bindFrameBuffer();
			mMaskFilter.setImageTexture(mMaskTex);
			mMaskFilter.setUniformMatrix3fv("uMVPMatrix", mMatTmp);
			mMaskFilter.draw();
			mFBO.unbindFrameBuffer();
	    	
			return mFBO.getTexture();
		}
	}
    public void recycle(){
    	mFBO.uninitFBO();
    	mFBO = null;
    	
        mMaskFilter.recycle();
        mMaskFilter = null;
    }
}
