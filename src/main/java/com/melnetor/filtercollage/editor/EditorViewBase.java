/*
 * Lays out the editor screen shared by its subclasses: it inflates the display FilterGridLayout,
 * top and bottom panels, a help overlay, a before/after button and a percent label, and wires
 * their listeners. The top-bar buttons do not act themselves; they post message 12294 or 12290 to
 * the Handler passed to setHandler, so that Handler must be set before any tap. Subclasses fill in
 * the empty hooks called from here: selection changes, help visibility and onSave. isShowMe is
 * shared with the hosting activity, which reads it when closing the overlay.
 */
package com.melnetor.filtercollage.editor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.engine.FilterGridLayout;
import com.melnetor.util.DensityUtil;

public class EditorViewBase extends RelativeLayout {

    protected FrameLayout mPanelTop = null;
    protected FrameLayout mPanelBottom = null;
    protected RelativeLayout mPanelOverlay = null;
    protected RelativeLayout mHelpFilterLayout = null;
    protected ImageView mHelpIconImage;
    protected TextView mHelpMsgTxt;
    protected FilterGridLayout mDispView = null;
    protected TextView mBackImage;
    protected TextView mNextImage;
    protected ImageView mCollageImage;
    protected AppConfig mConfig = null;
    /**
     * Null until setHandler; the item cancel and sure buttons call it without the exception catch
     * that DMOnClickListener gives the back and next buttons.
     */
    protected Handler mHandler = null;
    protected View mBtnBeforAfter = null;
    protected View mTxtBeforAfter = null;

    /**
     * Push-out animation for mPercentTxt, loaded once in initControls.
     */
    Animation mPercentAnim;
    protected TextView mNameTxtView,mPercentTxt;

    protected boolean isMosaic = false;
    protected Activity mActivity = null;

    private ImageView mDebugImage = null;

    /**
     * True means the help view should show; flipped by the check_show label and forced back to
     * true by setHelpImage.
     */
    public boolean isShowMe = true;

    /**
     * Hides the percent label when its push-out animation ends, so the label does not snap back
     * into view once the animation stops applying.
     */
    public Animation.AnimationListener mPercentAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mPercentTxt.setVisibility(View.GONE);
        }
    };

    private ImageView mEditorCancelImage;
    private ImageView mEditorSureImage;

    /**
     * Makes setHelpImage show the overlay only on its first call for this view.
     */
    private boolean isNotShowHelp = true;
    private TextView mBasicNotShowTxt;


    public EditorViewBase(Context context) {
        super(context);
        // mContect is set before initControls because that method uses it for DMOnClickListener
        // and the percent animation.
        mContect = context;
        initControls();
    }

    public EditorViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContect = context;
        initControls();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Slides the bottom panel from base pixels below its place up to rest over 300 ms, with base
     * taken from DensityUtil.dip2px of 75.
     */
    public void startEnterAnimation(Animation.AnimationListener l) {
        int base = DensityUtil.dip2px(mContect, 75);  //dip:75
        TranslateAnimation moveWayBottom = new TranslateAnimation(0, 0, base, 0f);
        moveWayBottom.setDuration(300);
        mPanelBottom.startAnimation(moveWayBottom);
        if (l != null)
            moveWayBottom.setAnimationListener(l);
    }

    /**
     * Moves the bottom panel down by the same offset over 200 ms; fillAfter is not set, so the
     * animation does not hold the end position.
     */
    public void startLeaveAnimation(Animation.AnimationListener l) {
        int base = DensityUtil.dip2px(mContect, 75); //dip:75
        TranslateAnimation moveWayBottom = new TranslateAnimation(0, 0, 0f, base);
        moveWayBottom.setDuration(200);
        mPanelBottom.startAnimation(moveWayBottom);
        if (l != null)
            moveWayBottom.setAnimationListener(l);
    }

    //HW Acceleration
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void enableHWAccelerated(boolean bEnable) {
        // setLayerType exists only from Honeycomb on, so older devices keep their default layer
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bEnable)
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            else
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private Context mContect;

    private void initControls() {
        mConfig = AppConfig.getInstance();

        // Inflated into this view before any findViewById below, which all depend on it or on the
        // top-panel layout.
        inflate(getContext(), R.layout.editor_view_base, this);
        setBackgroundColor(Color.parseColor("#2b3743"));

        mDispView = (FilterGridLayout) findViewById(R.id.editor_display_view);
        // Negative indices, as from select(-1), are ignored, so only a real cell selection reaches
        // the subclass hooks.
        mDispView.setOnSelectChangedListener(new FilterGridLayout.OnSelectChangedListener() {

            @Override
            public void onSelectChanged(int which) {
                if (which >= 0) {
                    setChangeSinleFilterView();
                }
            }

            @Override
            public void onSelectSelected(int which) {
                if (which >= 0) {
                    setSelectSinleFilterView();
                }
            }
        });
        mPanelTop = (FrameLayout) findViewById(R.id.editor_panel_top);
        mPanelBottom = (FrameLayout) findViewById(R.id.editor_panel_bottom);
        mPanelOverlay = (RelativeLayout) findViewById(R.id.editor_panel_overlay);
        // The empty listener makes the overlay consume taps so they do not reach the views beneath
        // it.
        mPanelOverlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        mHelpFilterLayout = (RelativeLayout) findViewById(R.id.other_help_rl);
        mHelpIconImage = (ImageView) findViewById(R.id.help_image);
        mHelpMsgTxt = (TextView) findViewById(R.id.basic_mask_txt);
        mDebugImage = (ImageView) findViewById(R.id.editor_image_debug);

        mBasicNotShowTxt = (TextView) findViewById(R.id.check_show);
        // Toggles isShowMe, swaps the checkbox image and tells the subclass; setBounds is needed
        // because setCompoundDrawables draws with the drawable's own bounds.
        mBasicNotShowTxt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //初始为显示
                isShowMe = !isShowMe;
                Drawable drawable = getResources().getDrawable(isShowMe ? R.drawable.help_checkbox_normal : R.drawable.help_checkbox_pressed);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mBasicNotShowTxt.setCompoundDrawables(drawable, null, null, null);
                setHelpViewVisible(isShowMe);
            }
        });
        View btn = findViewById(R.id.btn_know);
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mPanelOverlay.setVisibility(View.GONE);
            }
        });

        mPercentTxt = (TextView) findViewById(R.id.percent_txt);
        mPercentTxt.setTextColor(Color.parseColor("#ffffff"));
        mPercentTxt.setShadowLayer(5f, 0f, 2f, Color.parseColor("#b3000000"));
        mBtnBeforAfter = findViewById(R.id.editor_button_ba);
        mTxtBeforAfter = findViewById(R.id.editor_label_ba);

        // Holding the button shows the original image, and release or cancel restores the edit;
        // returning true keeps the later MOVE and UP events coming to this listener.
        mBtnBeforAfter.setOnTouchListener(new OnTouchListener() {
            private boolean lastState = false;
            private long downTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setOriginal(true);
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        setOriginal(false);
                        lastState = false;
                        break;
                }

                return true;
            }
        });

        // The top-bar buttons below are looked up only after this layout is inflated into
        // mPanelTop.
        inflate(getContext(), R.layout.editor_panel_base_top, mPanelTop);
        mBackImage = (TextView) findViewById(R.id.editor_button_cancel);
        mNameTxtView = (TextView) findViewById(R.id.editor_name_txt);
        // Through DMOnClickListener, taps that RepeatTimeUtils judges too close together are
        // dropped.
        mBackImage.setOnClickListener(new DMOnClickListener(mContect) {

            @Override
            public void onSingleClick(View view) {
                mHandler.sendEmptyMessage(12294);
            }
        });

        mNextImage = (TextView) findViewById(R.id.editor_button_confirm);
        mNextImage.setOnClickListener(new DMOnClickListener(mContect) {

            @Override
            public void onSingleClick(View view) {
                // onSave runs before the message so the subclass commits its state before the
                // activity handles 12290.
                onSave();
                mHandler.sendEmptyMessage(12290);
            }
        });

        mEditorCancelImage = (ImageView) findViewById(R.id.cancel_editor_item);
        mEditorCancelImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restores the display before the back message, discarding the edit.
                mDispView.restore();
                mHandler.sendEmptyMessage(12294);
            }
        });
        mEditorSureImage = (ImageView) findViewById(R.id.sure_editor_item);
        mEditorSureImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends 12290 without calling onSave, unlike the next button.
                mHandler.sendEmptyMessage(12290);
            }
        });

        if (mPercentAnim == null) {
            mPercentAnim = AnimationUtils.loadAnimation(mContect, R.anim.push_out);
            mPercentAnim.setDuration(500);
            mPercentAnim.setAnimationListener(mPercentAnimListener);
        }
    }


    /**
     * Swaps between the edit-item pair (cancel, sure) and the main pair (back, next); exactly one
     * pair is visible afterwards.
     */
    public void showEditorFilterTopView(boolean isShow) {
        if (isShow) {
            mEditorCancelImage.setVisibility(View.VISIBLE);
            mEditorSureImage.setVisibility(View.VISIBLE);
            mNextImage.setVisibility(View.GONE);
            mBackImage.setVisibility(View.GONE);
        } else {
            mEditorCancelImage.setVisibility(View.GONE);
            mEditorSureImage.setVisibility(View.GONE);
            mNextImage.setVisibility(View.VISIBLE);
            mBackImage.setVisibility(View.VISIBLE);
        }
    }

    public void startPercentPushOnAnim() {
        mPercentTxt.startAnimation(mPercentAnim);
    }

    /**
     * Runs once per view: resets the checkbox to its normal image with isShowMe true, hides the
     * icon and shows the overlay with the mask_other_help text.
     */
    public void setHelpImage() {
        if (isNotShowHelp) {
            isShowMe = true;
            Drawable drawable = getResources().getDrawable(R.drawable.help_checkbox_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mBasicNotShowTxt.setCompoundDrawables(drawable, null, null, null);

            mHelpIconImage.setVisibility(View.GONE);
            mHelpMsgTxt.setText(R.string.mask_other_help);
            mHelpFilterLayout.setVisibility(View.VISIBLE);
            mPanelOverlay.setVisibility(View.VISIBLE);
            isNotShowHelp = false;
        }
    }

    /**
     * Empty lifecycle hooks for subclasses.
     */
    public void onPause() {

    }

    public void onResume() {

    }

    /**
     * Empty hooks, called from the selection listener only with a non-negative index.
     */
    protected void setChangeSinleFilterView() {

    }

    protected void setSelectSinleFilterView() {

    }


    protected void setHelpViewVisible(boolean isShow) {

    }

    /**
     * Called by the next button before message 12290.
     */
    protected void onSave() {

    }

    /**
     * Overlay visibility saved by setOriginal(true) at press time and restored on release.
     */
    private int mOverlayVisibility = GONE;

    protected void setOriginal(boolean bOrig) {
        if (bOrig) {
            // E.g. an overlay that is VISIBLE at press becomes INVISIBLE while held and VISIBLE
            // again on release; a GONE overlay is INVISIBLE while held and GONE again after.
            mOverlayVisibility = mPanelOverlay.getVisibility();
            mTxtBeforAfter.setVisibility(VISIBLE);
            mPanelOverlay.setVisibility(INVISIBLE);
        } else {
            mTxtBeforAfter.setVisibility(GONE);
            // On release the overlay gets back the visibility it had before the press.
            mPanelOverlay.setVisibility(mOverlayVisibility);
        }

        // The display is invalidated so the switch between original and edited shows at once.
        mDispView.setOriginal(bOrig);
        mDispView.invalidate();
    }


    private boolean isVisible = true;

    /**
     * Stores the value that onBackPressed returns; it starts true.
     */
    public void setBackVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Not an Activity override; it only reports the flag from setBackVisible.
     */
    public boolean onBackPressed() {
        return isVisible;
    }

    public void setDebugImage(Bitmap bmp) {
        mDebugImage.setImageBitmap(bmp);
    }

    /**
     * Redirects to the display view alone, so a call refreshes the image without invalidating this
     * layout.
     */
    @Override
    public void postInvalidate()
    {
        mDispView.postInvalidate();
    }
}
