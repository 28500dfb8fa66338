/*
 * Hosts the editor screen: it builds an EditorViewMainFilter, loads the cropped image bytes from
 * AppConfig into its display view, and routes the view's top-bar messages through one Handler.
 * Message 12294 and back presses either leave single-filter mode or ask before quitting. Message
 * 12290 either leaves single-filter mode or saves the picture and registers it with MediaStore,
 * then posts message 2, which opens ShareActivity with the saved path and Uri, or message 1, which
 * toasts an error. mIsPaused is shared by the lifecycle callbacks and the save path, so a save or
 * share starts at most once per resume.
 */
package com.melnetor.filtercollage.editor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.melnetor.ad.gdt.AdUtils;
import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.BaseActivity;
import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.ShareActivity;
import com.melnetor.filtercollage.resource.MaskFactory;
import com.melnetor.stat.StatApi;
import com.melnetor.util.DebugUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;
import com.qq.e.ads.banner.BannerView;

import java.io.File;

public class EditorActivity extends BaseActivity {

    /**
     * Public so the Handler, lifecycle and back-press code can reach its display, filter and
     * overlay views directly.
     */
    public EditorViewMainFilter mEditMainFilter;

    /**
     * True while paused and also after a save or share has started; only onResume clears it, so
     * repeated next messages are ignored until the activity resumes, for instance after returning
     * from ShareActivity.
     */
    private boolean mIsPaused = false;

    /**
     * Written by the save Runnable and read when message 2 builds the ShareActivity intent; both
     * stay null if no save has run.
     */
    private String mSavePath;
    private Uri mSaveUri;


    /**
     * Created without a Looper argument while the activity is built on the UI thread, so it binds
     * to the main looper and every case below runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 12294:   //return pre
                    // In single-filter mode back only returns to the collage view; otherwise the
                    // quit dialog asks first.
                    if (mEditMainFilter.isSingelFilter) {
                        StatApi.onEvent(EditorActivity.this, "button_click", "btn_editor_filter_back");
                        switchCollageFilterView();
                    } else {
                        showBackDialog();
                    }
                    break;
                case 12290: //next
                    if (mEditMainFilter.isSingelFilter) {
                        StatApi.onEvent(EditorActivity.this, "button_click", "btn_editor_filter_complete");
                        switchCollageFilterView();
                        break;
                    }

                    if (!mIsPaused) {
                        // An unmodified picture is not written again: message 2 opens
                        // ShareActivity with mSavePath and mSaveUri as they currently stand.
                        if (!mEditMainFilter.mDispView.isModified()) {
                            mHandler.sendEmptyMessage(2);
                        } else {
                            // The file write, MediaStore insert and scan run inside the Runnable
                            // given to Util.startBackgroundJob; outcomes return only as messages 1
                            // and 2 on mHandler.
                            Util.startBackgroundJob(EditorActivity.this, "", "",
                                    new Runnable() {
                                        public void run() {
                                            StorageUtil.ensureOSXCompatible();

                                            // One timestamp names the file and is passed as the
                                            // MediaStore time, e.g. time 1234 gives
                                            // ORIGINAL_DIR/FilterCollage_1234.jpg.
                                            long time = System.currentTimeMillis();
                                            String path = StorageUtil.ORIGINAL_DIR
                                                    + "/"
                                                    + "FilterCollage_" + time + ".jpg";
                                            mSavePath = path;
                                            // save writes the JPEG, with the watermark flag read
                                            // from AppConfig, and returns its pixel size, which
                                            // the MediaStore insert needs.
                                            Point szPic = mEditMainFilter.mDispView.save(mSavePath, mConfig.isHelpViewOn(AppConfig.SP_KEY_SET_WATERMARSK));

                                            DebugUtil.startLogTime("bug");

                                            mSaveUri = StorageUtil
                                                    .insertImageToMediaStore(
                                                            mSavePath,
                                                            szPic.x,
                                                            szPic.y,
                                                            time,
                                                            0,
                                                            0L,
                                                            null,
                                                            getContentResolver());
                                            // Asks the media scanner to index the inserted Uri.
                                            sendBroadcast(new Intent(
                                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mSaveUri));

                                            Message msg = new Message();
                                            msg.what = 1;
                                            File file = new File(mSavePath);
                                            // The file on disk decides the outcome: if present the
                                            // share screen opens, if absent share_have_saved_err
                                            // is toasted via message 1.
                                            if (file.exists()) {
                                                mHandler.sendEmptyMessage(2);
                                            } else {
                                                msg.obj = getResources().getString(R.string.share_have_saved_err);
                                                mHandler.sendMessage(msg);
                                            }
                                            DebugUtil.stopLogTime("bug");
                                        }
                                    }, mHandler);
                        }

                        // Set in the unmodified branch too, so the next button cannot start a
                        // second save or share before onResume.
                        mIsPaused = true;

                        StatApi.onEvent(EditorActivity.this, "button_click", "btn_editor_save");
                    }
                    break;
                case 1:
                    com.melnetor.util.ToastUtil.showShortToast(EditorActivity.this, (String) msg.obj);
                    break;
                // Width, height and date taken are passed as 0 rather than the saved values.
                case 2:
                    Intent intent = new Intent(EditorActivity.this, ShareActivity.class);
                    intent.setData(mSaveUri);
                    intent.putExtra(ShareActivity.MARKURI, mSaveUri);
                    intent.putExtra(MediaStore.MediaColumns.DATA, mSavePath);
                    intent.putExtra(ShareActivity.WIDTH, 0);
                    intent.putExtra(ShareActivity.HEIGHT, 0);
                    intent.putExtra(MediaStore.Images.Media.DATE_TAKEN, 0);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    //广点通banner广告控件
    protected BannerView mGdtBannerView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEditMainFilter = new EditorViewMainFilter(this);
        setContentView(mEditMainFilter);
        mEditMainFilter.setHandler(mHandler);

        // Posted, so the image is set only after onCreate returns; without crop bytes the activity
        // shows a toast and closes.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConfig.mCropByte != null) {
                    mEditMainFilter.mDispView.setImage(mConfig.mCropByte);
                    // Starts with the first mask of group 0 from MaskFactory.
                    mEditMainFilter.mDispView.setMask(MaskFactory.getMasks(0).getMasks().get(0));
                    mEditMainFilter.showBasicHelpView();
                } else {
                    Toast.makeText(EditorActivity.this, R.string.crop_decode_bmp_err, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

        initAds();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: an open help overlay closes first, then single-filter
        // sub-panels, then single-filter mode itself; outside single-filter mode the quit dialog
        // opens.
        if (mEditMainFilter != null) {
            if (mEditMainFilter.mPanelOverlay.getVisibility() == View.VISIBLE) {
                mEditMainFilter.mPanelOverlay.setVisibility(View.GONE);
                // Reapplies the help-view state chosen with the checkbox, kept in isShowMe.
                mEditMainFilter.setHelpViewVisible(mEditMainFilter.isShowMe);
            } else if (mEditMainFilter.isSingelFilter) {
                if (mEditMainFilter.mFilterView.mLoadFilterItemLayout.getVisibility() == View.VISIBLE
                        && mEditMainFilter.mFilterView.mLoadPercentLayout.getVisibility() == View.GONE && mEditMainFilter.mFilterView.mCurrPercent != 4) {

                    mEditMainFilter.mFilterView.hideFilterItemView();

                } else if (mEditMainFilter.mFilterView.mPercentStrengthView.getVisibility() == View.VISIBLE && mEditMainFilter.mFilterView.mCurrPercent == 4) {
                    mEditMainFilter.mFilterView.cancelFilterStrength();
                    mEditMainFilter.mFilterView.HidePercentView(true, true);
                } else {
                    // Discards the single-filter changes before returning to the collage.
                    mEditMainFilter.mDispView.restore();  // 恢复滤镜效果
                    switchCollageFilterView();
                }
            } else {
                showBackDialog();
            }
        }
    }

    /**
     * select(-1) clears the selection; EditorViewBase's listener ignores negative indices, so this
     * does not reenter single-filter mode. A visible filter item list is hidden and isCate is set
     * to true.
     */
    private void switchCollageFilterView() {
        mEditMainFilter.mDispView.select(-1);
        mEditMainFilter.startCollageInAnim();

        if (mEditMainFilter.mFilterView.mLoadFilterItemLayout.getVisibility() == View.VISIBLE){
            mEditMainFilter.mFilterView.mLoadFilterItemLayout.setVisibility(View.GONE);
            mEditMainFilter.mFilterView.isCate = true;
        }

    }

    @Override
    protected void onPause() {
        // Pauses the display view and blocks the save path until onResume.
        mEditMainFilter.mDispView.onPause();
        mIsPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        mEditMainFilter.mDispView.onResume();
        mIsPaused = false;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Recycles the shared result bitmap held by AppConfig at most once and drops the
        // reference.
        if (mConfig.mBmpResult != null && !mConfig.mBmpResult.isRecycled()) {
            mConfig.mBmpResult.recycle();
            mConfig.mBmpResult = null;
        }

        // Releases the banner created in initAds.
        AdUtils.destory(mGdtBannerView);
        super.onDestroy();
    }

    private Dialog mDialog;

    /**
     * Built once and then reused; both buttons dismiss it, and the confirm button also logs the
     * exit and finishes the activity.
     */
    private void showBackDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.Theme_dialog);
            mDialog.setContentView(R.layout.editor_back_dialog);

            //cancel
            mDialog.findViewById(R.id.back_btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            });

            //ok
            mDialog.findViewById(R.id.back_btn_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    StatApi.onEvent(EditorActivity.this, "button_click", "btn_editor_exit");
                    finish();
                }
            });
        }
        mDialog.show();
    }

    /**
     * Kept in a field so onDestroy can release it.
     */
    protected void initAds() {
        mGdtBannerView = AdUtils.loadBannerAds(EditorActivity.this, "YOUR_GDT_BANNER_POS_ID");
    }
}
