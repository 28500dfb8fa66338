/*
 * Drives the real editor under Robolectric with its GL renderer running. open() feeds a 400x300
 * red JPEG through AppConfig and waits for a first frame, then the tests click, tap, drag and
 * pinch the editor's own views. Results are read from the views and, by reflection, from the GL
 * view's engine, render program and mask matrix. Waiting goes through idle(), which runs the main
 * looper a second ahead and then round-trips the GL thread's queue, so changes queued for
 * rendering have been applied. setUp resets statics and help flags so each test starts on the
 * default mask with no overlay.
 */
package com.melnetor.filtercollage.editor;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.ShareActivity;
import com.melnetor.filtercollage.engine.FilterGridEngine;
import com.melnetor.filtercollage.engine.FilterGridView;
import com.melnetor.filtercollage.resource.Filter;
import com.melnetor.filtercollage.resource.Mask;
import com.melnetor.filtercollage.resource.MaskCategory;
import com.melnetor.filtercollage.resource.MaskFactory;
import com.melnetor.share.WeChatTool;
import com.melnetor.util.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.Host;

/** Editing, unlocking a locked mask and saving, through the editor's own views. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    /**
     * The four filter roots the random-change button is expected to draw from.
     */
    private static final List<String> FILTERS = Arrays.asList("filters/Classic/Warm", "filters/Classic/Gray",
            "filters/Film/Sepia", "filters/Film/Invert");
    /**
     * The shared singleton; help flags and crop bytes are set through it before the editor opens.
     */
    private final AppConfig mConfig = AppConfig.getInstance();
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and kept so tests can pause, resume or read the activity.
     */
    private ActivityController<EditorActivity> mController;
    private EditorViewMainFilter mMain;
    /**
     * The GL view inside the editor's display view, reached by reflection.
     */
    private FilterGridView mView;

    @Before
    public void setUp() {
        Host.setUp();
        // statics that outlive a test: the double-tap guard, WeChatTool's context, the masks' edits, the flags
        ReflectionHelpers.setStaticField(RepeatTimeUtils.class, "lastTimeInMillis", 0L);
        ReflectionHelpers.setStaticField(WeChatTool.class, "sInstance", null);
        for (MaskCategory c : MaskFactory.getMasks()) for (Mask m : c.getMasks()) m.reset();
        // Off by default so no help overlay covers the editor unless a test turns one on.
        for (String k : new String[] {"mask_basic", "mask_other", "mask_qiubite_lock", "mask_three_lock"}) {
            mConfig.setHelpViewOn(k, false);
        }
    }

    /** Opens the editor on a 400x300 cropped JPEG, as CropActivity hands it over, and waits for the first frame. */
    private void open() throws Exception {
        Bitmap src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, 90, os);
        // The editor reads its picture from these bytes; 400x300 is the size the save test expects
        // back.
        mConfig.mCropByte = os.toByteArray();
        mController = Robolectric.buildActivity(EditorActivity.class).setup();
        mMain = mController.get().mEditMainFilter;
        mView = ReflectionHelpers.getField(mMain.mDispView, "mFilterView");
        CountDownLatch frame = new CountDownLatch(1);
        // The callback runs once a redraw of the surface completes; the latch turns that into a 10
        // s wait that fails if no frame comes.
        mView.surfaceRedrawNeededAsync(mView.getHolder(), frame::countDown);
        assertTrue(frame.await(10, TimeUnit.SECONDS));
    }

    /** Lets posted work and animations finish, then the GL thread's queue. */
    private void idle() throws Exception {
        // idleFor moves the looper clock a second ahead so posted delays and animations run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CountDownLatch gl = new CountDownLatch(1);
        // An event queued now runs after everything already on the GL queue, so the latch proves
        // earlier GL work is done; the final idle handles what that work posted back.
        mView.queueEvent(gl::countDown);
        assertTrue(gl.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FilterGridEngine engine() {
        return ReflectionHelpers.getField(mView, "mEngine");
    }

    /** Waits up to 5 s for a frame that draws tex to the screen (shown) or something else (!shown). */
    private boolean drawn(Object tex, boolean shown) throws Exception {
        // Polls every 10 ms for up to 5 s, comparing by reference the render program's current
        // image texture with tex.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if ((ReflectionHelpers.getField(ReflectionHelpers.getField(engine(), "mRenderProgram"), "mTexImage") == tex) == shown) {
                return true;
            }
        }
        return false;
    }

    private void click(int id) throws Exception {
        mMain.findViewById(id).performClick();
        idle();
    }

    private View cell(int list, int pos) {
        // Each list container holds a GridView as its first child; the cell is that grid's child
        // at pos.
        return ((GridView) ((ViewGroup) mMain.findViewById(list)).getChildAt(0)).getChildAt(pos);
    }

    private void tapCell(int list, int pos) throws Exception {
        GridView grid = (GridView) ((ViewGroup) mMain.findViewById(list)).getChildAt(0);
        grid.performItemClick(grid.getChildAt(pos), pos, 0);
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same instant: one single-pointer event per call.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void pinch(View v, int action, float x0, float x1, float y) {
        // Pointer 0 keeps id 0 and pointer 1 gets id 1; both share y, so only the horizontal
        // spacing changes.
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        p[1].id = 1;
        c[0].x = x0;
        c[1].x = x1;
        c[0].y = c[1].y = y;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Drags the bar's thumb to percent as a finger would; returns the progress the bar took. */
    private int drag(int id, int percent) throws Exception {
        SeekBar bar = mMain.findViewById(id);
        // x is the left padding plus percent of the track between the paddings; with width 200 and
        // 10 px padding each side, 40% gives 10 + 180 * 0.4 = 82.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        // Down then up at the same x: the bar jumps to that point with no move events in between.
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        idle();
        return bar.getProgress();
    }

    private String percentText() {
        return ((TextView) mMain.findViewById(R.id.percent_txt)).getText().toString();
    }

    @Test
    public void tapRegionPickFilterMoveBarsThenCancelRestores() throws Exception {
        open();
        Mask mask = mView.getMask();
        assertEquals("masks/basic/mask_basic_hedao", mask.mRoot);
        // The default mask splits the picture into two blocks, so a tap on the right half picks
        // region 1.
        assertEquals(2, (int) ReflectionHelpers.<Integer>getField(engine(), "mMaskBlockCount"));

        touch(mView, MotionEvent.ACTION_DOWN, mView.getWidth() * 0.75f, mView.getHeight() / 2f);
        touch(mView, MotionEvent.ACTION_UP, mView.getWidth() * 0.75f, mView.getHeight() / 2f);
        idle();
        // The flag is set while one region is being edited, and the filter list replaces the mask
        // list.
        assertTrue(mMain.isSingelFilter);
        assertEquals(GONE, mMain.mFilterView.mLoadMaskView.getVisibility());
        assertEquals(VISIBLE, mMain.mFilterView.mLoadFilterView.getVisibility());
        assertEquals("filters/Film/Sepia", mMain.mDispView.getFilter().mRoot); // the right half is region 1

        tapCell(R.id.filter_single_cate_list_ll, 1); // Classic: its filters show
        assertEquals(VISIBLE, mMain.mFilterView.mLoadFilterItemLayout.getVisibility());
        tapCell(R.id.filter_single_item_list_ll, 2); // Gray
        assertEquals("filters/Classic/Gray", mask.getFilters()[1].mRoot);
        assertEquals("filters/Classic/Gray", engine().getFilter(1).mRoot);
        assertEquals("filters/Classic/Warm", engine().getFilter(0).mRoot);

        tapCell(R.id.filter_single_item_list_ll, 2); // the chosen filter again: its strength bar
        assertEquals(VISIBLE, mMain.mFilterView.mPercentStrengthView.getVisibility());
        // 40% of the bar gives progress 40, stored as strength 0.4 in both the engine and the
        // mask.
        assertEquals(40, drag(R.id.seek_percent_strength, 40));
        assertEquals(0.4f, engine().getStrength(1), 1e-6f);
        assertEquals(0.4f, mask.getFilterStrengths()[1], 1e-6f);
        assertEquals("Strength:40%", percentText());
        click(R.id.percent_sure_icon);
        assertEquals(GONE, mMain.mFilterView.mPercentStrengthView.getVisibility());

        int[] tabs = {R.id.filter_icon_cont, R.id.filter_icon_bright, R.id.filter_icon_stau};
        int[] want = {70, 20, 90};
        for (int i = 0; i < 3; i++) {
            click(tabs[i]);
            assertEquals(VISIBLE, mMain.mFilterView.mLoadPercentLayout.getVisibility());
            // Each tab opens its bar at 50, whatever was dragged on the other tabs.
            assertEquals(50, ((SeekBar) mMain.findViewById(R.id.seek_percent)).getProgress());
            assertEquals(want[i], drag(R.id.seek_percent, want[i]));
        }
        mMain.mFilterView.cancelFilterStrength(); // gives the strength back; the open bar's value stays
        assertEquals("Saturation:90%", percentText());
        // Contrast, brightness and saturation from the three drags survive cancelFilterStrength:
        // 70, 20 and 90 became 0.7, 0.2 and 0.9.
        assertArrayEquals(new float[] {0.7f, 0.2f, 0.9f},
                new float[] {engine().getContrast(1), engine().getBrightness(1), engine().getSaturation(1)}, 1e-6f);
        assertEquals(0.2f, mask.getFilterBrightness()[1], 1e-6f);

        click(R.id.cancel_editor_item); // drops every change made since the region was picked
        assertFalse(mMain.isSingelFilter);
        assertEquals(VISIBLE, mMain.mFilterView.mLoadMaskView.getVisibility());
        assertEquals(GONE, mMain.mFilterView.mLoadFilterView.getVisibility());
        assertEquals("filters/Film/Sepia", mask.getFilters()[1].mRoot);
        assertEquals("filters/Film/Sepia", engine().getFilter(1).mRoot);
        // Back to full strength, with the 0.5 middle value on the other three.
        assertArrayEquals(new float[] {1f, 0.5f, 0.5f, 0.5f}, new float[] {engine().getStrength(1),
                engine().getContrast(1), engine().getBrightness(1), engine().getSaturation(1)}, 1e-6f);
    }

    @Test
    public void maskTabsChangeResetAndWidgetDragPinch() throws Exception {
        open();
        click(R.id.filter_icon_object);
        tapCell(R.id.filter_cate_list_ll, 0);
        Mask pig = mView.getMask();
        assertEquals("masks/object/mask_object_pig", pig.mRoot);
        // This mask's region 0 starts on the Invert filter.
        assertEquals("filters/Film/Invert", engine().getFilter(0).mRoot);

        // Cloned so the old filter objects can be compared by identity after the change.
        Filter[] before = pig.getFilters().clone();
        cell(R.id.filter_cate_list_ll, 0).findViewById(R.id.filter_change_icon).performClick();
        idle();
        assertEquals("New random filters", percentText());
        // Both regions get new filter objects from FILTERS, and the engine holds those same
        // objects.
        for (int i = 0; i < 2; i++) {
            assertNotSame(before[i], pig.getFilters()[i]);
            assertTrue(FILTERS.contains(pig.getFilters()[i].mRoot));
            assertSame(pig.getFilters()[i], engine().getFilter(i));
        }
        cell(R.id.filter_cate_list_ll, 0).findViewById(R.id.filter_reset_icon).performClick();
        idle();
        assertEquals("Filters reset", percentText());
        // Reset restores this mask's starting filters: Invert on region 0 and Gray on region 1.
        assertEquals("filters/Film/Invert", engine().getFilter(0).mRoot);
        assertEquals("filters/Classic/Gray", engine().getFilter(1).mRoot);

        mConfig.setHelpViewOn("mask_other", true);
        click(R.id.filter_icon_word);
        tapCell(R.id.filter_cate_list_ll, 0); // a widget mask: its help shows
        // A transformable mask; with its help flag on, its help panel shows above the overlay
        // until the button is pressed.
        assertTrue(mView.getMask().allowTransform());
        assertEquals(VISIBLE, mMain.mPanelOverlay.getVisibility());
        assertEquals(VISIBLE, mMain.findViewById(R.id.other_help_rl).getVisibility());
        click(R.id.btn_know);
        assertEquals(GONE, mMain.mPanelOverlay.getVisibility());

        Matrix mat = ReflectionHelpers.getField(mView, "mMaskMatrix");
        // The view and the engine's transformer share one Matrix instance, so reading it here sees
        // what the renderer uses.
        assertSame(mat, ReflectionHelpers.getField(ReflectionHelpers.getField(engine(), "mMaskTransformer"), "mMaskMatrix"));
        float[] v0 = new float[9], v = new float[9];
        mat.getValues(v0);
        float x = mView.getWidth() / 2f, y = mView.getHeight() / 2f;
        touch(mView, MotionEvent.ACTION_DOWN, x, y); // on the widget: drag it 30 px right
        touch(mView, MotionEvent.ACTION_MOVE, x + 30, y);
        touch(mView, MotionEvent.ACTION_UP, x + 30, y);
        idle();
        mat.getValues(v);
        // The matrix works in units where the view's width spans 2, so a 30 px drag moves the
        // translation by 60 / width while the scale stays.
        assertEquals(v0[Matrix.MTRANS_X] + 60f / mView.getWidth(), v[Matrix.MTRANS_X], 1e-4f);
        assertEquals(v0[Matrix.MSCALE_X], v[Matrix.MSCALE_X], 1e-6f);

        x += 30; // pinch around its new centre: fingers 40 px apart go to 80
        touch(mView, MotionEvent.ACTION_DOWN, x - 20, y);
        // The second finger goes down at index 1, 40 px from the first, centred on the widget.
        pinch(mView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, x + 20, y);
        pinch(mView, MotionEvent.ACTION_MOVE, x - 40, x + 40, y);
        pinch(mView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 40, x + 40, y);
        touch(mView, MotionEvent.ACTION_UP, x - 40, y);
        idle();
        mat.getValues(v);
        // Fingers moving from 40 to 80 px apart double both scales; the pinch is centred on the
        // widget, so the translation keeps the drag's value.
        assertEquals(2 * v0[Matrix.MSCALE_X], v[Matrix.MSCALE_X], 1e-4f);
        assertEquals(2 * v0[Matrix.MSCALE_Y], v[Matrix.MSCALE_Y], 1e-4f);
        assertEquals(v0[Matrix.MTRANS_X] + 60f / mView.getWidth(), v[Matrix.MTRANS_X], 1e-4f);
    }

    @Test
    public void helpOverlayBeforeAfterAndBackDialog() throws Exception {
        mConfig.setHelpViewOn("mask_basic", true);
        open();
        View overlay = mMain.mPanelOverlay, label = mMain.findViewById(R.id.editor_label_ba);
        assertEquals(VISIBLE, overlay.getVisibility());
        View ba = mMain.findViewById(R.id.editor_button_ba);
        // The texture of the unfiltered picture; while the filters apply, the frame draws
        // something else.
        Object original = ReflectionHelpers.getField(engine(), "mTexRoot");
        assertTrue(drawn(original, false)); // the mask's filters are on screen
        // Holding the before/after button shows the label, hides the overlay and draws the
        // unfiltered texture; releasing undoes all three.
        touch(ba, MotionEvent.ACTION_DOWN, 1, 1); // holding shows the original
        assertEquals(VISIBLE, label.getVisibility());
        assertEquals(INVISIBLE, overlay.getVisibility());
        assertTrue(drawn(original, true));
        touch(ba, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(GONE, label.getVisibility());
        assertEquals(VISIBLE, overlay.getVisibility());
        assertTrue(drawn(original, false));

        click(R.id.check_show); // "don't show me again"
        assertFalse(mConfig.isHelpViewOn("mask_basic"));
        mController.get().onBackPressed(); // back first closes the help
        assertEquals(GONE, overlay.getVisibility());
        assertFalse(mController.get().isFinishing());

        click(R.id.editor_button_cancel);
        // The cancel button asks first, and dismissing the dialog keeps the editor open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.back_btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(mController.get().isFinishing());
        mController.get().onBackPressed();
        // Back shows the same dialog instance again rather than building a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.back_btn_sure).performClick();
        assertTrue(mController.get().isFinishing());
    }

    @Test
    public void unlockLockedMaskNeedsNetworkThenSharesToMoments() throws Exception {
        mConfig.setHelpViewOn("mask_qiubite_lock", true);
        mConfig.setHelpViewOn("mask_three_lock", true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(mApp.getPackageManager()).installPackage(weChat);
        open();
        click(R.id.filter_icon_romantic);
        View row = cell(R.id.filter_cate_list_ll, 0);
        assertEquals(VISIBLE, row.findViewById(R.id.lock_item_rl).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the unlock fails: an alert shows the network message, the help
        // flag stays on and the default mask stays selected.
        shadowOf(cm).setActiveNetworkInfo(null);
        row.findViewById(R.id.lock_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rightbutton).performClick();
        idle();
        assertEquals(mApp.getString(R.string.common_network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(mConfig.isHelpViewOn("mask_qiubite_lock"));
        assertEquals("masks/basic/mask_basic_hedao", mView.getMask().mRoot);

        shadowOf(cm).setActiveNetworkInfo(network);
        row.findViewById(R.id.lock_image).performClick();
        Dialog lock = ShadowDialog.getLatestDialog();
        lock.findViewById(R.id.dialog_rightbutton).performClick();
        idle();
        assertFalse(lock.isShowing());
        // One successful unlock clears both lock help flags, hides the row's lock and selects the
        // unlocked mask.
        assertFalse(mConfig.isHelpViewOn("mask_qiubite_lock"));
        assertFalse(mConfig.isHelpViewOn("mask_three_lock"));
        assertEquals(GONE, row.findViewById(R.id.lock_item_rl).getVisibility());
        assertEquals("masks/romantic/mask_romantic_qiubite", mView.getMask().mRoot);
        // The unlock also starts a share to the timeline component of the package installed above,
        // with text ending in this app's package name.
        Intent share = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("pkgname=com.melnetor.filtercollage"));
    }

    @Test
    public void playChannelShowsNoLockAndUnlockOpensMarket() throws Exception {
        // CHL_GPLAY locks nothing and sends the unlock to the market.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "CHL_GPLAY");
        // The channel value is changed in the package manager's copy of the manifest meta-data
        // before the editor opens.
        mConfig.setHelpViewOn("mask_three_lock", true);
        open();
        click(R.id.filter_icon_object);
        View row = cell(R.id.filter_cate_list_ll, 0);
        assertEquals(GONE, row.findViewById(R.id.lock_item_rl).getVisibility());
        row.findViewById(R.id.lock_image).performClick(); // the hidden lock's own button
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rightbutton).performClick();
        idle();
        // The unlock still clears the help flag and selects the mask, but it opens this app's
        // market page instead of a share.
        assertFalse(mConfig.isHelpViewOn("mask_three_lock"));
        assertEquals("masks/object/mask_object_pig", mView.getMask().mRoot);
        Intent market = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.melnetor.filtercollage", market.getDataString());
    }

    private Intent waitStarted() throws Exception {
        // Saving runs off the main thread, so this polls the looper and the activity's started
        // intents every 20 ms for up to 20 s.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(mController.get()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        throw new AssertionError("no screen opened");
    }

    @Test
    public void saveWritesFullSizeJpegToCameraAndOpensShare() throws Exception {
        // Runs once with the watermark flag on and once with it off; each pass opens a fresh
        // editor.
        for (boolean mark : new boolean[] {true, false}) {
            mConfig.setHelpViewOn("set_watermark", mark);
            // Clears the double-tap guard so this pass's confirm is not dropped as a repeat of the
            // last pass's.
            ReflectionHelpers.setStaticField(RepeatTimeUtils.class, "lastTimeInMillis", 0L);
            open();
            click(R.id.editor_button_confirm);
            Intent share = waitStarted();
            assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
            String path = share.getStringExtra("_data");
            // The JPEG is written straight into StorageUtil.ORIGINAL_DIR at the full 400x300 crop
            // size.
            assertEquals(StorageUtil.ORIGINAL_DIR, new File(path).getParent());
            Bitmap saved = BitmapFactory.decodeFile(path);
            assertEquals(400, saved.getWidth());
            assertEquals(300, saved.getHeight());
            // The GPU's pixels stay black here; the watermark (white) lies 7 px in from the bottom right.
            assertEquals(mark, Color.red(saved.getPixel(375, 287)) > 200);
            // The centre stays dark, so a light pixel near the corner can only come from the
            // watermark.
            assertTrue(Color.red(saved.getPixel(200, 150)) < 30);
            assertEquals(share.getData(), share.getParcelableExtra("markuri"));
            // The media row behind the shared URI must record the same path and size.
            try (Cursor c = mApp.getContentResolver().query(share.getData(),
                    new String[] {"_data", "width", "height"}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(path, c.getString(0));
                assertEquals(400, c.getInt(1));
                assertEquals(300, c.getInt(2));
            }
            if (!mark) { // nothing changed since: no second file, the same picture is shared
                int files = new File(StorageUtil.ORIGINAL_DIR).list().length;
                // After a pause and resume nothing has been edited, so the second confirm finds no
                // change.
                mController.pause().resume();
                ReflectionHelpers.setStaticField(RepeatTimeUtils.class, "lastTimeInMillis", 0L);
                click(R.id.editor_button_confirm);
                assertEquals(path, waitStarted().getStringExtra("_data"));
                // Same path and same file count: the earlier JPEG is reused rather than written
                // again.
                assertEquals(files, new File(StorageUtil.ORIGINAL_DIR).list().length);
            }
        }
    }
}
