/*
 * Displays a photo split into mask blocks, each with its own filter, strength, brightness,
 * contrast and saturation, and renders it through a FilterGridEngine on the GLSurfaceView render
 * thread. Each public setter records its change in the Mask and also forwards it to the engine
 * when one exists. That makes the Mask the copy that survives when onPause recycles the engine and
 * onSurfaceCreated rebuilds it through applayEffects. Image, mask, matrix and filter changes reach
 * the engine through queueEvent, while strength and tone values are handed to it directly. Saving
 * renders the full-size image again in a separate GLEnv, and History keeps one snapshot that
 * save() and restore() swap in and out.
 */
package com.melnetor.filtercollage.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;

import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.resource.Filter;
import com.melnetor.filtercollage.resource.Mask;
import com.melnetor.gles.GLEnv;
import com.melnetor.stat.StatApi;
import com.melnetor.util.DebugUtil;
import com.melnetor.util.TaskManager;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FilterGridView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Null until onSurfaceCreated builds it, and again after onPause recycles it; the getters fall
     * back to mMask while it is null.
     */
    private FilterGridEngine mEngine = null;
    private History mHistory = null;

    // Image info
    private byte[] mImage = null;
    /**
     * Pixel size of mImage, first read from the header bounds by caculateImageSize and refreshed
     * by each scaled restoreImage call.
     */
    private int mImgWidth = 0;
    private int mImgHeight = 0;

    // Mask info
    private Mask mMask = null;
    /**
     * Placement of the mask, kept so that a rebuilt engine and the saved output get the same
     * transform; it is applied only when the mask allows transforming.
     */
    private Matrix mMaskMatrix = null;

    // Custom interface
    private Object mLock = new Object();
    /**
     * Set by every editing call and cleared only after save(path, ...) has run.
     */
    private boolean mIsModified = false;
    /**
     * Chooses in onDrawFrame between drawOriginal and the full process-and-draw pass.
     */
    private boolean mShowOriginal = false;

    public FilterGridView(Context context){
        super(context);
        init();
    }
    public FilterGridView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }
    private void init(){
        // Requests an OpenGL ES 2.0 context with 8-bit RGBA, a 16-bit depth buffer and no stencil;
        // older API levels go through ConfigChooser with the same sizes.
        setEGLContextClientVersion(2);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
          setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        }else{
          setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 16, 0));
        }
        setRenderer(this);
        // Frames render only when requested, for example by setOriginal through requestRender, not
        // continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        mHistory = new History();
    }

    // For custom interface
    public void setImage(final byte[] image){
        mIsModified = true;

        mImage = image;
        // Reads only the header, so the width and height are known before any GL work.
        caculateImageSize();

        // 如果已经在onSurfaceCreated里面创建，则直接执行设置图片
        if(mEngine != null){
            // Decoding and upload run on the render thread, where the engine's GL context is
            // current.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = restoreImage(true);
                    mEngine.setImage(bmp);
                }
            });
        }
        // 如果还没有在onSurfaceCreated里面创建，则下次创建mEngine的时候调用applayEffects

    }
    private void caculateImageSize(){
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(mImage, 0, mImage.length, opt);

        mImgWidth = opt.outWidth;
        mImgHeight = opt.outHeight;
    }
    /**
     * With bScale, picks a subsample factor from the width ratio and then redraws into a bitmap no
     * wider than min(1080, view width), keeping the aspect ratio. Example: a 4000x3000 image in a
     * 1200-wide view gives a target of 1080 and inSampleSize 4000/1080 = 3; if the decoder returns
     * 2000x1500, it is redrawn at 1080x810 (1500*1080/2000) and the larger bitmap is recycled.
     */
    private Bitmap restoreImage(boolean bScale){
        TaskManager.instance().waitDone();

        int targetWidth = Math.min(1080, FilterGridView.this.getWidth());

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        if(bScale){
            // 计算读图的比例
            opt.inJustDecodeBounds = true;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeByteArray(mImage, 0, mImage.length, opt);
            // Integer division, so a picture narrower than the target yields 0 or 1, and both
            // decode at full size.
            opt.inSampleSize = opt.outWidth / targetWidth;
            opt.inJustDecodeBounds = false;

            // Stores the full encoded size, not the size of the scaled bitmap returned below.
            mImgWidth = opt.outWidth;
            mImgHeight = opt.outHeight;
        }

        Bitmap res = BitmapFactory.decodeByteArray(mImage, 0, mImage.length, opt);

        // 按比例缩放
        if(bScale && res.getWidth() > targetWidth){
            int newW = targetWidth;
            // Multiplies before dividing so the integer result keeps the aspect ratio.
            int newH = res.getHeight() * targetWidth / res.getWidth();
            Bitmap scale = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(scale);
            c.drawBitmap(res, null, new Rect(0,0,newW,newH), null);
            res.recycle();
            res = scale;
        }
        return res;
    }

    /**
     * Resets each block to no filter, strength 1.0, and 0.5 for brightness, contrast and
     * saturation; a mask must already be set.
     */
    public void clearFilters(){
        mIsModified = true;

        for(int i = 0; i < mMask.getCount(); i++ ){
            setFilter(i, null);
            setStrength(i, 1.0f);
            setBrightness(i, 0.5f);
            setContrast(i, 0.5f);
            setSaturation(i, 0.5f);
        }
    }
    public void setMask(final Mask mask) {
        StatApi.onEvent(getContext(), "select_mask", mask.toString());
        mIsModified = true;

        mMask = mask;

        // 如果已经在onSurfaceCreated里面创建，则直接执行
        if(mEngine != null){
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mEngine.setMask(mask);
                }
            });
        }
        // 如果还没有在onSurfaceCreated里面创建，则下次创建mEngine的时候调用applayEffects
    }
    public Mask getMask() {
        return mMask;
    }
    /**
     * The matrix is stored by reference here, and restore() later writes snapshot values into this
     * same object.
     */
    public void setMaskTransformMatrix(final Matrix mat) {
        mIsModified = true;

        mMaskMatrix = mat;

        if(mEngine != null){
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mEngine.setMaskTransformMatrix(mat);
                }
            });
        }
    }
    public void setFilter(final int index, final Filter filter) {
        mIsModified = true;

        // setFilter的时候strength是1.0
        setStrength(index, 1.0f);

        // 注意！！！ 要同时设置mMask，以便重新创建mEngine时能恢复
        mMask.setFilter(index, filter);

        // 如果已经在onSurfaceCreated里面创建，则直接执行
        if(mEngine != null){
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mEngine.setFilter(index, filter);
                }
            });
        }
        // 如果还没有在onSurfaceCreated里面创建，则下次创建mEngine的时候调用applayEffects
    }
    /**
     * Reads from the engine when it exists, otherwise from the values stored in the mask; the
     * getters below follow the same rule.
     */
    public Filter getFilter(int index) {
        return mEngine == null ? mMask.getFilters()[index] : mEngine.getFilter(index);
    }
    /**
     * Unlike setFilter, the value goes to the engine on the calling thread rather than being
     * queued; the brightness, contrast and saturation setters below do the same.
     */
    public void setStrength(final int index, float strength) {
        mIsModified = true;

        mMask.setFilterStrength(index, strength);

        if(mEngine != null){
            mEngine.setStrength(index, strength);
        }
    }
    public float getStrength(int index) {
        return mEngine == null ? mMask.getFilterStrengths()[index] : mEngine.getStrength(index);
    }
    public void setBrightness(final int index, float strength) {
        mIsModified = true;

        mMask.setFilterBrightness(index, strength);

        if(mEngine != null){
            mEngine.setBrightness(index, strength);
        }
    }
    public float getBrightness(int index){
        return mEngine == null ? mMask.getFilterBrightness()[index] : mEngine.getBrightness(index);
    }
    public void setContrast(final int index, float strength) {
        mIsModified = true;

        mMask.setFilterContrast(index, strength);

        if(mEngine != null){
            mEngine.setContrast(index, strength);
        }
    }
    public float getContrast(int index){
        return mEngine == null ? mMask.getFilterContrast()[index] : mEngine.getContrast(index);
    }
    public void setSaturation(final int index, float strength) {
        mIsModified = true;

        mMask.setFilterSaturation(index, strength);

        if(mEngine != null){
            mEngine.setSaturation(index, strength);
        }
    }
    public float getSaturation(int index){
        return mEngine == null ? mMask.getFilterSaturation()[index] : mEngine.getSaturation(index);
    }

    /**
     * Renders the full-resolution mImage, not the scaled on-screen copy, with a fresh engine in
     * its own GLEnv, replaying every block setting from mMask, and writes the result to path. The
     * returned Point holds whatever eng.save reports, copied in by the queued task.
     */
    public Point save(final String path, final boolean bWarterMark) {
        logSave();

        final Point res = new Point();
        GLEnv env = new GLEnv();

        env.queueEvent(new Runnable() {
            public void run() {
                FilterGridEngine eng = new FilterGridEngine();

                eng.setImage(mImage);
                eng.setMask(mMask);
                // Matches applayEffects: the transform counts only for masks that allow it.
                if(mMask.allowTransform())
                    eng.setMaskTransformMatrix(mMaskMatrix);

                int filterCount = mMask.getCount();
                for(int i = 0; i < filterCount; i++)
                    eng.setFilter(i, mMask.getFilters()[i]);
                for(int i = 0; i < filterCount; i++)
                    eng.setStrength(i, mMask.getFilterStrengths()[i]);
                for(int i = 0; i < filterCount; i++)
                    eng.setBrightness(i, mMask.getFilterBrightness()[i]);
                for(int i = 0; i < filterCount; i++)
                    eng.setContrast(i, mMask.getFilterContrast()[i]);
                for(int i = 0; i < filterCount; i++)
                    eng.setSaturation(i, mMask.getFilterSaturation()[i]);

                eng.process();
                eng.draw();

                Point p;
                if(bWarterMark){
                    // The watermark bitmap lives only for this save call and is recycled right
                    // after it.
                    Bitmap warterMark = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_mark);
                    p = eng.save(path, warterMark);
                    warterMark.recycle();
                }else{
                    p = eng.save(path, null);
                }

                res.x = p.x;
                res.y = p.y;

                // The temporary engine is released within the same task that created it.
                eng.recycle();
            }
        });

        env.destroy();

        // Cleared after the export, so isModified reports false until the next edit.
        mIsModified = false;

        return res;
    }
    /**
     * Sends one save_mask event with the mask's text and block count. Then, for each block, it
     * sends five events keyed by the filter's string form; a null filter becomes the text "null"
     * through the string concatenation.
     */
    private void logSave(){
        Map<String, String> params = new HashMap<String, String>();
        params.put("mask", mMask.toString());
        params.put("blocks", String.valueOf(mMask.getCount()));
        StatApi.onEvent(getContext(), "save_mask", params);

        for(int i = 0; i < mMask.getCount(); i++){
            Map<String, String> filterParams = new HashMap<String, String>();
            filterParams.put("filter", "" + mMask.getFilters()[i]);
            StatApi.onEvent(getContext(), "save_filter", filterParams);

            Map<String, String> strengthParams = new HashMap<String, String>();
            strengthParams.put("" + mMask.getFilters()[i], String.valueOf(mMask.getFilterStrengths()[i]));
            StatApi.onEvent(getContext(), "save_strength", strengthParams);

            Map<String, String> contrastParams = new HashMap<String, String>();
            contrastParams.put("" + mMask.getFilters()[i], String.valueOf(mMask.getFilterContrast()[i]));
            StatApi.onEvent(getContext(), "save_contrast", contrastParams);

            Map<String, String> saturationParams = new HashMap<String, String>();
            saturationParams.put("" + mMask.getFilters()[i], String.valueOf(mMask.getFilterSaturation()[i]));
            StatApi.onEvent(getContext(), "save_saturation", saturationParams);

            Map<String, String> brightnessParams = new HashMap<String, String>();
            brightnessParams.put("" + mMask.getFilters()[i], String.valueOf(mMask.getFilterBrightness()[i]));
            StatApi.onEvent(getContext(), "save_brightness", brightnessParams);
        }
    }

    public int getImageWidth(){
        return mImgWidth;
    }
    public int getImageHeight(){
        return mImgHeight;
    }
    public boolean isModified(){
        return mIsModified;
    }
    /**
     * While set, frames show the loaded picture with no pass; the edits stay as they are.
     */
    public void setOriginal(boolean bOrig){
        mShowOriginal = bOrig;
        // Needed because the view renders only when dirty.
        requestRender();
    }
    /**
     * Snapshots the mask's per-block settings and a copy of the matrix into History, replacing any
     * earlier snapshot.
     */
    public void save(){
        mHistory.save(mMask, mMaskMatrix);
    }
    public void restore(){
        // History writes the snapshot back into its stored Mask and into mMaskMatrix in place, and
        // the engine is then refreshed on the render thread; an earlier save() is required.
        mMask = mHistory.restore(mMaskMatrix);

        queueEvent(new Runnable() {
            @Override
            public void run() {
                applayEffects();
            }
        });
    }

    // for private interface
    private void applayEffects(){
        mEngine.setMask(mMask);
        if(mMask.allowTransform())
            mEngine.setMaskTransformMatrix(mMaskMatrix);

        int filterCount = mMask.getCount();
        for(int i = 0; i < filterCount; i++)
            mEngine.setFilter(i, mMask.getFilters()[i]);
        for(int i = 0; i < filterCount; i++)
            if(mMask.getFilterStrengths() != null && i < mMask.getFilterStrengths().length)
                mEngine.setStrength(i, mMask.getFilterStrengths()[i]);
        for(int i = 0; i < filterCount; i++)
            mEngine.setBrightness(i, mMask.getFilterBrightness()[i]);
        for(int i = 0; i < filterCount; i++)
            mEngine.setContrast(i, mMask.getFilterContrast()[i]);
        for(int i = 0; i < filterCount; i++)
            mEngine.setSaturation(i, mMask.getFilterSaturation()[i]);
    }

    // for GLSurfaceView
    @Override
    public void onPause() {
        // Engine teardown is queued before super.onPause, so it runs on the render thread; leaving
        // mEngine null makes onSurfaceCreated rebuild it from mImage and mMask.
        queueEvent(new Runnable() {
            public void run() {
                // Release all resources
                if (mEngine != null) {
                    mEngine.recycle();
                }
                mEngine = null;
            }
        });

        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDrawFrame(GL10 gl) {
        // With mShowOriginal set, only the source picture is drawn and no filter pass runs.
        if(mEngine != null && mShowOriginal){
            // The viewport is reset to the view size every frame, since onSurfaceChanged does
            // nothing.
            GLES20.glViewport(0, 0, getWidth(), getHeight());
            mEngine.drawOriginal();
        }else if(mEngine != null){
            DebugUtil.startLogTime("process");
            mEngine.process();
            DebugUtil.stopLogTime("process");

            DebugUtil.startLogTime("draw");
            GLES20.glViewport(0, 0, getWidth(), getHeight());
            mEngine.draw();
            DebugUtil.stopLogTime("draw");
        }
    }
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs at first creation and after onPause has cleared the engine; it needs setImage and
        // setMask to have been called, since it decodes mImage and replays mMask.
        if(mEngine == null){
            mEngine = new FilterGridEngine();
            Bitmap img = restoreImage(true);
            mEngine.setImage(img);
            applayEffects();
        }
    }
}
