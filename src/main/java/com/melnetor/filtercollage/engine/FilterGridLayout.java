/*
 * Hosts a filter canvas and a border overlay, fits the canvas to the image's aspect ratio, and
 * turns touches into a selected region whose filter, strength, brightness, contrast and saturation
 * can then be read or changed. A mask either carries a colour-coded bitmap, where a tap reads one
 * pixel to pick a region, or is a movable widget in a [-1, 1] frame space, where region 0 is the
 * whole frame and region 1 is the widget, which can be dragged, pinched and rotated. Each change
 * is forwarded to the canvas and followed by a render request. The canvas must know its image
 * before the layout and touch matrices can be built, so setImage and onSizeChanged rebuild both.
 * Selection setters and getters expect a region to be selected first.
 */
package com.melnetor.filtercollage.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.resource.Filter;
import com.melnetor.filtercollage.resource.FilterFactory;
import com.melnetor.filtercollage.resource.Mask;
import com.melnetor.stat.StatApi;
import com.melnetor.util.DebugUtil;
import com.melnetor.util.DensityUtil;

public class FilterGridLayout extends RelativeLayout
{
    private static final String     TAG     = "FilterGridLayout";

    private Context                 mContext    = null;
    private FilterGridView          mFilterView = null;     // 画布View
    private BorderView              mBorderView = null;     // 图片边框View
    /**
     * One 8-float outline (four x,y corners) per selectable region, indexed by the selection
     * index; its length is taken as the region count when filters are shuffled.
     */
    private float[][]               mBorders    = null;     // 图片边框
    private Animation               mAnimBorder = null;

    /**
     * Maps a touch in canvas pixels into the space a mask is hit-tested in: mask-bitmap pixels, or
     * [-1, 1] in widget mode. While it is null, tap selection on a bitmap mask is ignored.
     */
    private Matrix                  mMatMask    = null;
    private Bitmap                  mBmpMask    = null;

    /**
     * -1 means nothing is selected; every per-region getter and setter asserts it is above -1.
     */
    private int                     mSelectedIndex      = -1;
    private OnSelectChangedListener mlSelectChanged     = null;
    private MaskTouchListener       mMaskTouchListener = null;
    private WidgetTouchListener     mWidgetTouchListener = null;

    public FilterGridLayout(Context context)
    {
        super(context);
        mContext = context;
        init();
    }

    public FilterGridLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init()
    {
        mMaskTouchListener = new MaskTouchListener();
        mWidgetTouchListener = new WidgetTouchListener();

        mFilterView = new FilterGridView(mContext);
        // The same zero-sized params object is passed for both children; refreshLayout later
        // rewrites the canvas's params and requests layout on both views.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        addView(mFilterView, params);

        mBorderView = new BorderView(mContext);
        mBorderView.setVisibility(INVISIBLE);
        addView(mBorderView, params);

        // Played to flash region outlines; its listener is replaced on each flash and cleared by
        // select().
        mAnimBorder = AnimationUtils.loadAnimation(getContext(), R.anim.border_splash);
    }

    public void setOnSelectChangedListener(OnSelectChangedListener listener)
    {
        mlSelectChanged = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // refreshMaskMatrix reads the params width just written by refreshLayout, not the child's
        // measured size, so it can run straight after it without waiting for a layout pass.
        refreshLayout();
        refreshMaskMatrix();
    }

    // 8bit的颜色转化为3bit，[0, 7]
    private int colorToIndex(int pix)
    {
        // Integer division by 255 makes a channel count as 1 only when it is fully on: pure red
        // gives 4, yellow gives 6, black gives 0, and a channel of 254 counts as 0. Alpha is
        // ignored, so the result is always in [0, 7].
        int r = Color.red(pix) / 255;
        int g = Color.green(pix) / 255;
        int b = Color.blue(pix) / 255;
        return ((r << 2) | (g << 1) | b);
    }

    /**
     * Places the canvas at the largest centred rectangle with the image's aspect ratio. For
     * example, a 1000x750 image in a 600x600 layout scales by 0.6 to 600x450 with a top margin of
     * 75. If either size is still zero, the previous params are kept.
     */
    private void refreshLayout()
    {
        int width = mFilterView.getImageWidth();
        int height = mFilterView.getImageHeight();
        if (width == 0 || height == 0) return;

        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;

        RectF src = new RectF(0, 0, width, height);
        RectF dst = new RectF(0, 0, w, h);
        Matrix mat = new Matrix();
        mat.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        mat.mapRect(src);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFilterView.getLayoutParams();
        // Float edges are truncated to whole pixels.
        params.leftMargin = (int) src.left;
        params.topMargin = (int) src.top;
        params.width = (int) src.width();
        params.height = (int) src.height();
        mFilterView.requestLayout();

        mBorderView.requestLayout();
    }

    public Rect getFilterViewBounds()
    {
        // Built from the layout params rather than the laid-out position, so it reflects
        // refreshLayout's latest result even before layout runs; before that it is an empty
        // rectangle.
        Rect bounds = new Rect();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mFilterView.getLayoutParams();
        bounds.left = params.leftMargin;
        bounds.top = params.topMargin;
        bounds.right = params.width+params.leftMargin;
        bounds.bottom = params.height+params.topMargin;

        return bounds;
    }

    private void refreshMaskMatrix()
    {
        // Feeds the tap hit test: with a mask bitmap, touches are mapped into bitmap pixels; with
        // a transformable mask, into the [-1, 1] frame space.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFilterView.getLayoutParams();
        int viewWidth = params.width;
        int viewHeight = params.height;
        if (viewWidth == 0) return;

        if (mBmpMask != null) {
            RectF mask = new RectF(0, 0, mBmpMask.getWidth(), mBmpMask.getHeight());
            RectF view = new RectF(0, 0, viewWidth, viewHeight);
            Matrix mat = new Matrix();
            // FILL scales each axis separately from view pixels to mask pixels. For example, a
            // 500x375 view with a 1000x750 mask scales both axes by 2. A widget maps view pixels to
            // [-1, 1] instead; without either, the previous matrix is kept.
            mat.setRectToRect(view, mask, Matrix.ScaleToFit.FILL);
            mMatMask = mat;
        }
        else if (mFilterView.getMask() != null && mFilterView.getMask().allowTransform()) {
            Matrix mat = new Matrix();
            mat.setRectToRect(new RectF(0, 0, viewWidth, viewHeight), new RectF(-1, -1, 1, 1), Matrix.ScaleToFit.FILL);
            mMatMask = mat;
        }
    }

    public void setImage(byte[] image)
    {
        // The canvas must hold the new image first, because refreshLayout reads its image size.
        mFilterView.setImage(image);
        refreshLayout();
        refreshMaskMatrix();
        mFilterView.requestRender();
    }

    public void setMask(Mask mask)
    {
        setMask(mask, true);
    }

    // 重置当前mask
    public void reset()
    {
        // Expects a mask to have been set already; the mask clears its own state and is reapplied
        // without flashing the outlines.
        Mask mask = mFilterView.getMask();
        mask.reset();
        setMask(mask, false);
    }

    private void setMask(Mask mask, boolean bSplashBorder)
    {
        // Detaches any previous widget and drops the previous mask's selected region before the
        // new mask is applied.
        mWidgetTouchListener.setWidget(null);
        // Dropping the old widget and selection first keeps a stale index from addressing the new
        // mask's regions.
        mSelectedIndex = -1;

        // The canvas gets the mask before the matrix refresh, because refreshMaskMatrix's widget
        // branch asks the canvas for its current mask.
        mFilterView.setMask(mask);      // 1

        if (mask.allowTransform()) {    // 2 有widget属性
            setWidget(mask);
            if(bSplashBorder){
            	splashMaskBorders();//闪烁边框
                }
        }
        else {
            // In bitmap mode, the bitmap is kept for tap hit testing, and the border view is told
            // that outline points are in bitmap pixels.
            mBmpMask = mask.getMask();
            if (mBmpMask != null) {
                mBorderView.setMaskSize(new RectF(0, 0, mBmpMask.getWidth(), mBmpMask.getHeight()));
            }

            mBorders = mask.getBorders();
            refreshMaskMatrix();

            // Which listener is attached decides the touch mode: tap-by-colour here, or drag and
            // pinch in setWidget.
            mFilterView.setOnTouchListener(mMaskTouchListener);

            mFilterView.requestRender();

            if(bSplashBorder){
                splashMaskBorders();//闪烁边框
            }
        }
    }

    private void splashMaskBorders()
    {
        // onAnimationEnd hides the outlines once the flash finishes; select() cancels the
        // animation and drops this listener before setting visibility itself.
        mAnimBorder.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBorderView.clearAnimation();
                mBorderView.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // All outlines are shown at once for the flash, not just the selected one.
        mBorderView.setMaskBorder(mBorders, true, true);
        mBorderView.setVisibility(VISIBLE);
        mBorderView.startAnimation(mAnimBorder);
    }

    // 有widget属性
    private void setWidget(Mask widget)
    {
        // A null mask bitmap marks widget mode; select() relies on it to recognise region 1 as the
        // widget.
        mBmpMask = null;
        Bitmap bmpWidget = widget.getMask();

        // 映射widget为掩码区域，只关注widget在顶点数组上四个顶点的映射关系
        mBorders = new float[][]{
            new float[8],
            new float[8],   // 这里需要更新widget在顶点数组上的矩阵变换，限定widget只能放到掩码区域内
        };

        // mBorders must already hold both arrays here, since the listener writes the frame corners
        // into the first and the mapped widget corners into the second.
        mWidgetTouchListener.setWidget(bmpWidget);
        refreshMaskMatrix();

        // Widget outlines are in [-1, 1] frame space, not in pixels.
        mBorderView.setMaskSize(new RectF(-1, -1, 1, 1));
        mFilterView.setOnTouchListener(mWidgetTouchListener);

        mFilterView.requestRender();
    }

    /**
     * 设置滤镜效果
     */
    public void setFilter(Filter filter)
    {
        // A non-null filter is recorded as a stat event; a null one is still passed to the canvas
        // for the selected region.
        if (filter != null) {
            StatApi.onEvent(getContext(), "select_filter", filter.toString());
        }

        DebugUtil.ASSERT(mSelectedIndex > -1);

        mFilterView.setFilter(mSelectedIndex, filter);
        mFilterView.requestRender();
    }
    
    /**
     * 设置滤镜效果
     */
    public void setFilter(Filter filter, float strength)
    {
        // Same as the one-argument form, but also sets the strength for the selected region before
        // one render.
        if (filter != null) {
            StatApi.onEvent(getContext(), "select_filter", filter.toString());
        }

        DebugUtil.ASSERT(mSelectedIndex > -1);

        mFilterView.setFilter(mSelectedIndex, filter);
        mFilterView.setStrength(mSelectedIndex, strength);
        mFilterView.requestRender();
    }
    
    /**
     * 获取当前选区的滤镜
     */
    public Filter getFilter()
    {
    	DebugUtil.ASSERT(mSelectedIndex > -1);
    	return mFilterView.getFilter(mSelectedIndex);
    }

    /**
     * 随机设置滤镜效果
     */
    public void shuffleFilters()
    {
        // Every region gets a random filter after the old ones are cleared; in widget mode that is
        // two regions, frame and widget. A mask must have been set so that mBorders exists.
        mFilterView.clearFilters();

        int filterCount = mBorders.length;
        Filter filters[] = FilterFactory.createRandomFilters(filterCount);
        for (int i = 0; i < filters.length; i++) {
            mFilterView.setFilter(i, filters[i]);
        }
        mFilterView.requestRender();
    }

    /**
     * 设置当前滤镜的效果强度
     */
    public void setFilterStrength(float strength)
    {
    	DebugUtil.ASSERT(mSelectedIndex > -1);
        mFilterView.setStrength(mSelectedIndex, strength);
        mFilterView.requestRender();
    }

    /**
     * 获取当前滤镜的效果强度
     */
    public float getFilterStrength()
    {
    	DebugUtil.ASSERT(mSelectedIndex > -1);
        return mFilterView.getStrength(mSelectedIndex);
    }
    
    /**
     * 设置当前滤镜的效果亮度，最小为0.1
     */
    public void setBrightness(float strength)
    {
    	DebugUtil.ASSERT(mSelectedIndex > -1);
    	// Only a lower bound is applied: 0.0 becomes 0.1, while 3.0 passes through unchanged.
    	// Contrast and saturation below use the same clamp.
    	strength = Math.max(strength, 0.1f);
        mFilterView.setBrightness(mSelectedIndex, strength);
        mFilterView.requestRender();
    }

    /**
     * 获取当前滤镜的效果亮度
     */
    public float getBrightness()
    {
    	DebugUtil.ASSERT(mSelectedIndex > -1);
        return mFilterView.getBrightness(mSelectedIndex);
    }
    
    /**
     * 设置当前滤镜的效果对比度，最小为0.1
     */
    public void setContrast(float strength)
    {
    	DebugUtil.ASSERT(mSelectedIndex > -1);
    	strength = Math.max(strength, 0.1f);
        mFilterView.setContrast(mSelectedIndex, strength);
        mFilterView.requestRender();
    }

    /**
     * 获取当前滤镜的效果对比度
     */
    public float getContrast()
    {
    	DebugUtil.ASSERT(mSelectedIndex > -1);
        return mFilterView.getContrast(mSelectedIndex);
    }
    
    /**
     * 设置当前滤镜的效果饱和度，最小为0.1
     */
    public void setSaturation(float strength)
    {
    	DebugUtil.ASSERT(mSelectedIndex > -1);
    	strength = Math.max(strength, 0.1f);
        mFilterView.setSaturation(mSelectedIndex, strength);
        mFilterView.requestRender();
    }

    /**
     * 获取当前滤镜的效果饱和度
     */
    public float getSaturation()
    {
    	DebugUtil.ASSERT(mSelectedIndex > -1);
        return mFilterView.getSaturation(mSelectedIndex);
    }

    /**
     * 保存合成图片
     */
    public Point save(String path, boolean bWarterMark) {
        // Writes the composited result to the path, optionally with a watermark, and returns the
        // Point the canvas reports.
        return mFilterView.save(path, bWarterMark);
    }

    /**
     *  判断配置是否改变
     */
    public boolean isModified() {
        return mFilterView.isModified();
    }
    
    /**
     * Takes a snapshot of both the canvas state and the widget's scale and centre, so that
     * restore() can roll back an edit session.
     */
    public void save()
    {
        mFilterView.save();
        mWidgetTouchListener.save();
    }
    
    public void restore()
    {
        // The widget listener gets back the scale and centre recorded by the last save().
        mFilterView.restore();
        mWidgetTouchListener.restore();
        mFilterView.requestRender();
    }
    
    /**
     * 按住对比时显示原图
     */
    public void setOriginal(boolean bOrig)
    {
        // While true, the canvas shows the unfiltered image so the user can compare.
        mFilterView.setOriginal(bOrig);
    }

    public void onPause()
    {
        mFilterView.onPause();
    }

    public void onResume()
    {
        mFilterView.onResume();
    }

    /**
     * 选中某个区域
     */
    public void select(int index)
    {
        // Public selections always notify onSelectSelected when the same region is chosen again.
        select(index, true);
    }
    private void select(int index, boolean bNoticeSelect)
    {
    	// Stops a running outline flash first, so that its end callback cannot later hide the
    	// outline this selection shows.
    	mAnimBorder.cancel();
    	mAnimBorder.setAnimationListener(null);
    	mBorderView.clearAnimation();
    	
    	// Choosing a new region notifies onSelectChanged and shows that region's outline. Choosing
    	// the same region again only calls onSelectSelected, and only when bNoticeSelect is true;
    	// two-finger gestures pass false so they do not fire it on every event.
    	if(mSelectedIndex != index){
    		mSelectedIndex = index;
    		
    		if (mlSelectChanged != null) {
    			mlSelectChanged.onSelectChanged(index);
    		}
    		
    		if (index >= 0) {
    			// mask
    			boolean bCheckBorder = true;

    			// 判断是否是widget选区
    			if (index == 1 && mBmpMask == null) {
    				// Region 1 is the widget only when there is no mask bitmap; its outline is
    				// drawn with the check flag off, the same as during dragging.
    				bCheckBorder = false;
    			}
    			mBorderView.setMaskBorder(mBorders[index], bCheckBorder);
    		}
    	}else{
    		if (mlSelectChanged != null && bNoticeSelect) {
    			mlSelectChanged.onSelectSelected(index);
    		}
    	}
    	
    	// A negative index, as in deselection, hides the overlay; any other index shows it.
    	if(index < 0)
    		mBorderView.setVisibility(INVISIBLE);
    	else
    		mBorderView.setVisibility(VISIBLE);
    }

    public interface OnSelectChangedListener
    {
        // 选中不同的选区
        void onSelectChanged(int index);
        // 再次选中已经选中的选区
        void onSelectSelected(int index);
    }

    /**
     * A single-finger down and up within 20dp on each axis counts as a tap. The up point is mapped
     * through mMatMask into bitmap pixels, and the colour there is turned into a region index.
     */
    private class MaskTouchListener implements OnTouchListener
    {
        private float[] mTmp = new float[2];           // 临时数组
        private float mDownX = 0;                   // 手指按下的x值
        private float mDownY = 0;                   // 手指按下的y值
        private int mMaxClickDist = DensityUtil.dip2px(mContext, 20);

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            boolean bHandled = false;
            // Single-pointer events are consumed whenever a matrix exists, so the view keeps
            // getting the rest of the gesture after ACTION_DOWN; otherwise the event is left
            // unhandled.
            if (mMatMask != null && event.getPointerCount() <= 1) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mDownX = event.getX();
                    mDownY = event.getY();
                }
                    break;
                case MotionEvent.ACTION_UP: {
                    float distX = Math.abs(mDownX - event.getX());
                    float distY = Math.abs(mDownY - event.getY());
                    if (distX < mMaxClickDist && distY < mMaxClickDist) {
                        mTmp[0] = event.getX();
                        mTmp[1] = event.getY();
                        mMatMask.mapPoints(mTmp);

                        int x = (int) mTmp[0];
                        int y = (int) mTmp[1];
                        // Mapped points can fall outside the bitmap. For example, with a 500-wide
                        // view and a 1000-wide mask, x = 499.9 maps to pixel 999, but x = 500 maps
                        // to 1000 and is dropped.
                        if (x < 0 || y < 0 || x >= mBmpMask.getWidth() || y >= mBmpMask.getHeight()) {
                            break;
                        }

                        int pix = mBmpMask.getPixel(x, y);
                        int index = colorToIndex(pix);
                        select(index);
                    }
                }
                    break;
                }
                bHandled = true;
            }
            return bHandled;
        }
    }

    /**
     * 用于widget的touch监听
     */
    private class WidgetTouchListener implements OnTouchListener
    {
        /**
         * A single finger drags the widget if it went down on it, and a quick tap selects the
         * widget (1) or the frame (0). Two fingers move the widget by the average finger motion,
         * scale it by the change in finger distance and rotate it by the change in finger angle.
         * Each change is followed by clamping and refreshMask.
         */
        private int mMaxClickDist = DensityUtil.dip2px(mContext, 20);

        private float[] mTmp = new float[4];           // 临时数组
        private float[] mWidgetVertex = new float[8];  // widget的顶点坐标
        private Bitmap mBmpWidget = null;              // widget资源
        private Matrix mMatWidget = null;              // widget的矩阵变换

        private boolean mIsTouchDown = false;          // 确认手指是否在widget范围
        private float mDownX = 0;                      // 手指按下的x值
        private float mDownY = 0;                      // 手指按下的y值

        /**
         * Longest press, in milliseconds, that still counts as a tap.
         */
        private static final int MAX_CLICK_INTERVAL = 500;
        /**
         * Limits on mScale, the pinch zoom accumulated since setWidget, where the initial fit
         * counts as 1.
         */
        private static final float MAX_SCALE = 2.0f;
        private static final float MIN_SCALE = 0.1f;

        /**
         * Widget centre in frame space; it is the pivot for scaling and rotation and the point
         * ensureWidgetPosition keeps inside the frame.
         */
        private float mCenterX = 0;                    // x轴坐标
        private float mCenterY = 0;                    // y轴坐标

        private float mLastX0 = 0;                     // 上一次第一个touch点x轴坐标
        private float mLastY0 = 0;                     // 上一次第一个touch点y轴坐标
        private float mLastX1 = 0;                     // 上一次第二个touch点x轴坐标
        private float mLastY1 = 0;                     // 上一次第二个touch点y轴坐标

        private float mScale = 1.0f;
        /**
         * Per-axis factors that make one frame unit equal on screen in x and y for the current
         * image; set in setWidget.
         */
        private float mSx;
        private float mSy;

        private float mTmpSave[] = new float[3];

        public void setWidget(Bitmap widget)
        {
            // Passing null only detaches the widget; the rest of the state is left as it was.
            mBmpWidget = widget;

            if (mBmpWidget != null) {
                mCenterX = 0;
                mCenterY = 0;

                mMatWidget = new Matrix();

                // 将widget矩阵变换为当前最大边不超过0.8的大小
                float sx, sy;
                // The longer side is fitted to 0.8 of the half-frame: a 400x200 widget gets sx =
                // 0.8 and sy = 0.4.
                if (mBmpWidget.getWidth() > mBmpWidget.getHeight()) {
                    sx = 0.8f;
                    sy = 0.8f * mBmpWidget.getHeight() / mBmpWidget.getWidth();
                }
                else {
                    sy = 0.8f;
                    sx = 0.8f * mBmpWidget.getWidth() / mBmpWidget.getHeight();
                }

                mMatWidget.postScale(sx, sy, mCenterX, mCenterY);

                // 适应image的比例，保证widget不会变形
                float imgRatio = mFilterView.getImageWidth() * 1.0f / mFilterView.getImageHeight();
                if (imgRatio > 1.0f) {
                    mSx = 1.0f / imgRatio;
                    mSy = 1.0f;
                }
                else {
                    mSx = 1.0f;
                    mSy = imgRatio;
                }
                mMatWidget.postScale(mSx, mSy, mCenterX, mCenterY);

                // 更新顶点矩阵
                mWidgetVertex[0] = -1;
                // Corners of the untransformed widget square, in the order (-1,-1), (1,-1), (1,1),
                // (-1,1); they are the source points for every outline refresh.
                mWidgetVertex[1] = -1;
                mWidgetVertex[2] = 1;
                mWidgetVertex[3] = -1;
                mWidgetVertex[4] = 1;
                mWidgetVertex[5] = 1;
                mWidgetVertex[6] = -1;
                mWidgetVertex[7] = 1;

                // 映射widget为掩码区域，只关注widget在顶点数组上四个顶点的映射关系
                mBorders[0][0] = -1; // x0
                // Region 0 is the whole frame, with its corners in the same order as the widget
                // square.
                mBorders[0][1] = -1; // y0
                mBorders[0][2] = 1;  // x1
                mBorders[0][3] = -1; // y1
                mBorders[0][4] = 1;  // x2
                mBorders[0][5] = 1;  // y2
                mBorders[0][6] = -1; // x3
                mBorders[0][7] = 1;  // y3

                mScale = 1.0f;

                // The touch matrix is rebuilt from the border view's current size into frame
                // space, so taps and drags are read in the widget's units.
                RectF mask = new RectF(-1, -1, 1, 1);
                RectF view = new RectF(0, 0, mBorderView.getWidth(), mBorderView.getHeight());
                Matrix mat = new Matrix();
                mat.setRectToRect(view, mask, Matrix.ScaleToFit.FILL);
                mMatMask = mat;

                refreshMask();
            }
        }

        private void refreshMask()
        {
            // Pushes the widget transform to the canvas, writes the widget's four transformed
            // corners into mBorders[1] while leaving mWidgetVertex as the source, and requests a
            // render.
            mFilterView.setMaskTransformMatrix(mMatWidget);

            // 刷新顶点坐标的矩阵变换
            mMatWidget.mapPoints(mBorders[1], mWidgetVertex);

            mFilterView.requestRender();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            boolean bHandled = false;
            // Gestures with three or more pointers are left unhandled.
            int pCount = event.getPointerCount();
            switch (pCount) {
            case 1:     // 单点touch
                bHandled = handleSingleTouchEvent(event);
                break;
            case 2:     // 双点touch
                bHandled = handleMultiTouchEvent(event);
                break;
            }
            return bHandled;
        }

        private boolean handleSingleTouchEvent(MotionEvent event)
        {
        	// 用于衡量此性能
            DebugUtil.startLogTime("handleSingleTouchEvent");

            // Every event point is first mapped into frame space, so later hit tests and deltas
            // are in frame units.
            mTmp[0] = event.getX();
            mTmp[1] = event.getY();
            mMatMask.mapPoints(mTmp);

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = event.getX();
                mDownY = event.getY();
                // Only a press that lands on the widget arms dragging and records the starting
                // point.
                boolean isPointInWidget = isPointInWidget(mTmp[0], mTmp[1]);
                if (isPointInWidget) {
                    mIsTouchDown = true;
                    mLastX0 = mTmp[0];
                    mLastY0 = mTmp[1];
                }
            }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float distX = Math.abs(mDownX - event.getX());
                float distY = Math.abs(mDownY - event.getY());
                // A tap must stay under 20dp on both axes and under 500 ms. A cancelled gesture is
                // treated the same as a lift, so a short cancelled press also selects.
                if (distX < mMaxClickDist && distY < mMaxClickDist
                && (event.getEventTime()-event.getDownTime() < MAX_CLICK_INTERVAL)) {
                    select(mIsTouchDown ? 1 : 0);
                }

                // 手指抬起，设置不可交互
                if (mIsTouchDown) {
                    // Disarms dragging so the next gesture must start on the widget again.
                    mIsTouchDown = false;
                }
            }
                break;

            case MotionEvent.ACTION_MOVE:  {
                if (mIsTouchDown) {
                    // The delta is measured from the last processed point in frame units; after
                    // the move the centre is clamped and the outline is refreshed.
                    float dx = mTmp[0] - mLastX0;
                    float dy = mTmp[1] - mLastY0;

                    move(dx, dy);
                    ensureWidgetPosition();
                    refreshMask();

                    mLastX0 = mTmp[0];
                    mLastY0 = mTmp[1];
                    mBorderView.setMaskBorder(mBorders[1], false);
                }
            }
                break;
            }

            DebugUtil.stopLogTime("handleSingleTouchEvent");
            return true;
        }

        /**
         * Always returns true; the pointer index is masked out of the action so that POINTER_DOWN
         * and POINTER_UP match.
         */
        private boolean handleMultiTouchEvent(MotionEvent event)
        {
            boolean bHandled = true;

            mTmp[0] = event.getX(0);
            mTmp[1] = event.getY(0);
            mTmp[2] = event.getX(1);
            mTmp[3] = event.getY(1);
            mMatMask.mapPoints(mTmp);

            // Clearing the drag flag means that after one finger lifts, the remaining finger does
            // not drag until a new press lands on the widget.
            mIsTouchDown = false;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The second finger going down records both fingers as the baseline for the next
                // move's deltas.
                mLastX0 = mTmp[0];
                mLastY0 = mTmp[1];
                mLastX1 = mTmp[2];
                mLastY1 = mTmp[3];
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_MOVE:   {
                float x0 = mTmp[0];
                float y0 = mTmp[1];
                float x1 = mTmp[2];
                float y1 = mTmp[3];

                // Translation is the average of both fingers' motion: if one moves +0.1 and the
                // other +0.3, the widget moves +0.2.
                float offsetX = ((x0 - mLastX0) + (x1 - mLastX1)) / 2;
                float offsetY = ((y0 - mLastY0) + (y1 - mLastY1)) / 2;

                // 平移
                move(offsetX, offsetY);

                // Scaling and rotation pivot on the centre after the translation, then position
                // and size are clamped before the canvas is updated.
                float scale = getScale(x0, y0, x1, y1);
                scale(scale, scale);

                float rotate = getRotate(x0, y0, x1, y1);
                rotate(rotate);

                ensureWidgetPosition();
                ensureWidgetSize();

                refreshMask();

                mLastX0 = x0;
                mLastY0 = y0;
                mLastX1 = x1;
                mLastY1 = y1;
            }
                break;
            }
            // While an outline is showing, a pinch makes the widget the selection; onSelectChanged
            // still fires if it was not already selected.
            if (mBorderView.getVisibility() == View.VISIBLE) {
                select(1, false);
            }
            mBorderView.setMaskBorder(mBorders[1], false);
            return bHandled;
        }

        private boolean isPointInWidget(float x, float y)
        {
            // Mapping the point back through the inverse of the widget transform turns the test
            // into a check against the untransformed square, so rotation and scaling are handled
            // too.
            Matrix inverse = new Matrix();
            mMatWidget.invert(inverse);

            float[] points = {x, y};
            inverse.mapPoints(points);

            RectF rect = new RectF(-1, -1, 1, 1);
            return rect.contains(points[0], points[1]);
        }

        // 计算放大倍数
        private float getScale(float x0, float y0, float x1, float y1)
        {
            // Ratio of the current finger distance to the previous one: going from 0.5 to 0.6
            // apart gives 1.2.
            double o = Math.sqrt((mLastX0-mLastX1) * (mLastX0-mLastX1) + (mLastY0-mLastY1) * (mLastY0-mLastY1));
            double n = Math.sqrt((x0-x1) * (x0-x1) + (y0-y1) * (y0-y1));
            return (float)(n / o);
        }

        // 计算旋转角度
        private float getRotate(float x0, float y0, float x1, float y1)
        {
            // atan of dy/dx covers only half a turn, so π is added when dx is negative to tell
            // opposite directions apart; a vertical pair (dx = 0) gives atan(±Infinity) = ±π/2.
            // For example, fingers that move from horizontal (dy = 0, dx > 0) to dy = dx return 45
            // degrees.
            double a1 = mLastY0 - mLastY1;
            double b1 = mLastX0 - mLastX1;
            double angle1 = Math.atan(a1 / b1);
            if (b1 < 0) {
                angle1 += Math.PI;
            }

            double a2 = y0 - y1;
            double b2 = x0- x1;
            double angle2 = Math.atan(a2 / b2);
            if (b2 < 0) {
                angle2 += Math.PI;
            }

            double degree = (angle2 - angle1) * 180 / Math.PI;
            return (float)degree;
        }

        // 平移
        public void move(float x, float y)
        {
            // The tracked centre must move with the matrix, because it is the pivot for later
            // scaling and rotation and the point that is clamped.
            mMatWidget.postTranslate(x, y);
            mCenterX += x;
            mCenterY += y;
        }

        // 旋转
        public void rotate(float degrees)
        {
            // Rotation is done with the aspect factors undone and then reapplied around the
            // centre, so the widget turns in screen proportions instead of being sheared by
            // unequal x and y units.
            mMatWidget.postScale(1/mSx, 1/mSy, mCenterX, mCenterY);
            mMatWidget.postRotate(degrees, mCenterX, mCenterY);
            mMatWidget.postScale(mSx, mSy, mCenterX, mCenterY);
        }

        // 缩放
        public void scale(float x, float y)
        {
            mMatWidget.postScale(x, y, mCenterX, mCenterY);

            // Only the x factor is accumulated; every caller passes equal x and y.
            mScale *= x;
        }

        protected void ensureWidgetSize()
        {
            // Scales back to the nearest limit. For example, an mScale of 2.4 is multiplied by
            // 2/2.4, about 0.833, bringing it back to 2.0.
            boolean needScale = false;
            float scale = 1.0f;
            if (mScale > MAX_SCALE) {
                needScale = true;
                scale = MAX_SCALE / mScale;
            }
            else if (mScale < MIN_SCALE) {
                needScale = true;
                scale = MIN_SCALE / mScale;
            }

            if (needScale) {
                scale(scale, scale);
            }
        }

        protected void ensureWidgetPosition()
        {
            boolean needTrans = false;
            float x = 0.0f, y = 0.0f;

            // Only the centre is kept inside [-1, 1], so up to half the widget can hang outside
            // the frame. For example, a centre at x = -1.3 gives left = 0.3 and is moved back to
            // -1.
            float left = -1 - mCenterX;
            if (left > 0.0f) {
                needTrans = true;
                x = left;
            }

            float right = 1 - mCenterX;
            if (right < 0.0f) {
                needTrans = true;
                x = right;
            }

            float top = -1 - mCenterY;
            if (top > 0.0f) {
                needTrans = true;
                y = top;
            }

            float bottom = 1 - mCenterY;
            if (bottom < 0.0f) {
                needTrans = true;
                y = bottom;
            }

            if (needTrans) {
                move(x, y);
            }
        }

        public void save()
        {
            // Only the scale and centre are recorded here; restore() puts back these three values.
            mTmpSave[0] = mScale;
            mTmpSave[1] = mCenterX;
            mTmpSave[2] = mCenterY;
        }
        
        public void restore()
        {
            mScale = mTmpSave[0];
            mCenterX = mTmpSave[1];
            mCenterY = mTmpSave[2];
        }
    }
}
