/*
 * Holds one snapshot of a Mask's per-block filter, strength, brightness, contrast and saturation,
 * plus a copy of the mask matrix. save() copies the values out of the mask into one reusable slot,
 * overwriting the previous snapshot. restore() writes them back into that same Mask object and
 * into the caller's Matrix, then returns the Mask, and it needs a prior save().
 */
package com.melnetor.filtercollage.engine;

import android.graphics.Matrix;

import com.melnetor.filtercollage.resource.Filter;
import com.melnetor.filtercollage.resource.Mask;

import java.util.ArrayList;

public class History {

    /**
     * Value holder sized for at most eight blocks; clone copies the matrix and the arrays but
     * shares the Mask and Filter objects.
     */
    private static class HistoryItem{
        public Mask mMask = null;
        public Matrix mMaskMatrix = null;
        public Filter[] mFilter = new Filter[8];
        public float[] mStrength = new float[8];
        public float[] mBrightness = new float[8];
        public float[] mContrast = new float[8];
        public float[] mSaturation = new float[8];

        public HistoryItem(){
        }

        public HistoryItem clone(){
            HistoryItem c = new HistoryItem();
            c.mMask = mMask;
            c.mMaskMatrix = new Matrix(mMaskMatrix);

            for(int i = 0; i < 8; i++){
                c.mFilter[i] = mFilter[i];
                c.mStrength[i] = mStrength[i];
                c.mBrightness[i] = mBrightness[i];
                c.mContrast[i] = mContrast[i];
                c.mSaturation[i] = mSaturation[i];
            }

            return c;
        }
    }

    private ArrayList<HistoryItem> mStack = null;
    private HistoryItem mTmpItem = null;
    public History(){
        mStack = new ArrayList<HistoryItem>();
        mTmpItem = new HistoryItem();
    }
    public void save(Mask m, Matrix mat){
        Filter[] filter = m.getFilters();
        float[] strength = m.getFilterStrengths();
        float[] brightness = m.getFilterBrightness();
        float[] contrast = m.getFilterContrast();
        float[] saturation = m.getFilterSaturation();

        mTmpItem.mMask = m;
        // Copied so that later edits to the live matrix don't alter the snapshot.
        mTmpItem.mMaskMatrix = new Matrix(mat);

        for(int i = 0; i < m.getCount(); i++){
            mTmpItem.mFilter[i] = filter[i];
            mTmpItem.mStrength[i] = strength[i];
            mTmpItem.mBrightness[i] = brightness[i];
            mTmpItem.mContrast[i] = contrast[i];
            mTmpItem.mSaturation[i] = saturation[i];
        }
    }
    public Mask restore(Matrix mat){
        // Copies the values into the caller's matrix object rather than replacing it, so holders
        // of that reference see the restored placement; a null matrix is left alone.
        if(mat != null)mat.set(mTmpItem.mMaskMatrix);

        for(int i = 0; i < mTmpItem.mMask.getCount(); i++){
            mTmpItem.mMask.setFilter(i, mTmpItem.mFilter[i]);
            mTmpItem.mMask.setFilterStrength(i, mTmpItem.mStrength[i]);
            mTmpItem.mMask.setFilterBrightness(i, mTmpItem.mBrightness[i]);
            mTmpItem.mMask.setFilterContrast(i, mTmpItem.mContrast[i]);
            mTmpItem.mMask.setFilterSaturation(i, mTmpItem.mSaturation[i]);
        }
        return mTmpItem.mMask;
    }
}
