/*
 * Exercises the share screen started the way the editor starts it, with a content URI as data and
 * the file path under MediaStore's DATA column key. Each test builds the screen through start(),
 * which drains the main looper, then taps grid cells or buttons and reads back started intents and
 * toasts. The grid has eight targets, and three parallel static tables give each one's package,
 * label and missing-app toast. setUp clears the share helper's static singleton and tearDown
 * clears the two system properties the banner test sets, so nothing carries into the next test.
 */
package com.melnetor.filtercollage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.gallery.GalleryActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/** The share screen as the editor opens it after a save. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Package each grid cell must send to, in grid order; indices 1 and 2 use the same package,
     * and the eighth has none, so its intent must name neither a component nor a package.
     */
    static final String[] PKGS = {"com.tencent.mobileqq", "com.tencent.mm", "com.tencent.mm", "com.sina.weibo",
            "com.facebook.katana", "com.instagram.android", "com.twitter.android", null};
    /**
     * One word per cell, split on spaces, so no label may itself contain a space.
     */
    static final String LABELS = "QQ WeChat Moments Weibo Facebook Instagram Twitter More";
    /**
     * Toast expected when cell i is tapped with its package absent; only the first seven cells
     * have one, and index 3 uses a general not-installed message.
     */
    static final int[] ALERTS = {R.string.qq_notinstall_alert, R.string.wechat_notinstall_alert,
            R.string.wechat_notinstall_alert, R.string.text_not_installed_market_app, R.string.facebook_notinstall_alert,
            R.string.instagram_notinstall_alert, R.string.twitter_notinstall_alert};
    final Application app = RuntimeEnvironment.getApplication();
    final Uri uri = Uri.parse("content://media/external/images/media/7");
    final String path = "/sdcard/DCIM/Camera/FilterCollage_1.jpg";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Resets the static sInstance singleton by reflection so a helper built with an earlier
        // test's context is not reused.
        java.lang.reflect.Field f = com.melnetor.share.WeChatTool.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("umeng.param.ad2018");
        System.clearProperty("xxc.feeds");
    }

    ShareActivity start(Intent i) {
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class, i).setup().get();
        // Drains the main looper so anything posted during creation has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    ShareActivity start() {
        return start(new Intent(app, ShareActivity.class).setData(uri).putExtra(MediaStore.MediaColumns.DATA, path));
    }

    void click(GridView g, int i) {
        // Passes the child view, its position and the adapter's id as a real tap would, then idles
        // so the handler's posted work runs.
        g.performItemClick(g.getChildAt(i), i, g.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void sharesThePictureToEachTarget() {
        ShareActivity a = start();
        GridView grid = a.findViewById(R.id.share_gridview);
        assertEquals(8, grid.getChildCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(LABELS.split(" ")[i], text(grid.getChildAt(i), R.id.text_view));
        }
        // Nothing is installed yet: each of the first seven taps must start nothing and show
        // exactly one toast, the one from ALERTS.
        for (int i = 0; i < 7; i++) {
            int toasts = ShadowToast.shownToastCount();
            click(grid, i);
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(a.getString(ALERTS[i]), ShadowToast.getTextOfLatestToast());
        }
        // Registers the seven named packages so every target now resolves.
        for (int i = 0; i < 7; i++) {
            PackageInfo p = new PackageInfo();
            p.packageName = PKGS[i];
            shadowOf(app.getPackageManager()).installPackage(p);
        }
        ((EditText) a.findViewById(R.id.editview_tag)).setText("sunset");
        // The limit is 50 characters: "sunset" is 6, so 50 - 6 = 44 remain.
        assertEquals("44 characters left", text(a, R.id.limit_hint));
        Intent[] sent = new Intent[8];
        for (int i = 0; i < 8; i++) {
            click(grid, i);
            sent[i] = shadowOf(app).getNextStartedActivity();
            // The fifth cell sends through a chooser, so its wrapped EXTRA_INTENT is unwrapped
            // before the common checks.
            if (i == 4) {
                assertEquals(Intent.ACTION_CHOOSER, sent[i].getAction());
                sent[i] = sent[i].getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent[i].getAction());
            assertEquals("image/*", sent[i].getType());
            // Some targets set an explicit component, others only a package, so either source is
            // accepted.
            String pkg = sent[i].getComponent() != null ? sent[i].getComponent().getPackageName() : sent[i].getPackage();
            assertEquals(PKGS[i], pkg);
            // Indices 1 and 2 get a file URI built from the path extra; all other cells get the
            // content URI from the intent data.
            assertEquals(i == 1 || i == 2 ? Uri.fromFile(new File(path)) : uri, sent[i].getParcelableExtra(Intent.EXTRA_STREAM));
        }
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent[1].getComponent().getClassName());
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", sent[2].getComponent().getClassName());
        assertEquals("sunset#FilterCollage", sent[5].getStringExtra(Intent.EXTRA_TEXT));
        // Indices 5 and 6 both carry the tag plus a fixed suffix, and index 6's text ends with an
        // extra space.
        assertEquals("sunset#FilterCollage ", sent[6].getStringExtra(Intent.EXTRA_TEXT));
    }
    @Test
    public void cameraLeadsToCropAndBeautifyToGallery() {
        ShareActivity a = start();
        a.findViewById(R.id.btn_camera).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture is written to a file inside StorageUtil.ORIGINAL_DIR.
        assertTrue(out.getPath().startsWith(com.melnetor.util.StorageUtil.ORIGINAL_DIR + "/"));
        shadowOf(a).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Sharing before a successful capture still sends the original content URI.
        PackageInfo qq = new PackageInfo();
        qq.packageName = PKGS[0];
        shadowOf(app.getPackageManager()).installPackage(qq);
        click((GridView) a.findViewById(R.id.share_gridview), 0);
        assertEquals(uri, shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        // Only an OK result goes on to CropActivity, with the capture's output URI as its data.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(out, crop.getData());
        a.findViewById(R.id.btn_beautify).performClick();
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertTrue((gallery.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void bottomBannerShowsFeedAdOrOpensUCamera() throws Exception {
        ShareActivity a = start();
        a.findViewById(R.id.bottom_iv_layout).performClick();
        // With no feed configured, a banner click opens the market page of a fixed package.
        assertEquals(Uri.parse("market://details?id=com.melnetor.ucamera"), shadowOf(a).getNextStartedActivity().getData());

        File img = File.createTempFile("feed", ".png");
        try (FileOutputStream os = new FileOutputStream(img)) {
            Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.setProperty("umeng.param.ad2018", "on");
        // The feed value is an image URI, a "|" and a landing URL; here the image is the 40x10 PNG
        // just written.
        System.setProperty("xxc.feeds", Uri.fromFile(img) + "|http://ads.example/landing");
        a = start();
        ImageView banner = a.findViewById(R.id.bottom_iv_layout);
        // The image loads off the main thread, so the loop keeps idling the main looper until the
        // banner has a drawable or the uptime deadline passes.
        for (long end = SystemClock.uptimeMillis() + 10000; banner.getDrawable() == null && SystemClock.uptimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(40, banner.getDrawable().getIntrinsicWidth());
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(Uri.parse("http://ads.example/landing"), shadowOf(app).getNextStartedActivity().getData());

        // A feed image at a port nothing listens on: the banner still gets a drawable, and a click
        // falls back to the market page.
        System.setProperty("xxc.feeds", "http://127.0.0.1:1/feed.png");
        a = start();
        banner = a.findViewById(R.id.bottom_iv_layout);
        for (long end = System.currentTimeMillis() + 5000; banner.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(banner.getDrawable());
        banner.performClick();
        assertEquals(Uri.parse("market://details?id=com.melnetor.ucamera"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void counterAndNetworkCheck() {
        // Without the path extra the screen finishes during start-up.
        assertTrue(start(new Intent(app, ShareActivity.class).setData(uri)).isFinishing());
        ShareActivity a = start();
        assertEquals("50 characters left", text(a, R.id.limit_hint));
        ((EditText) a.findViewById(R.id.editview_tag)).setText("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz");
        assertEquals("0 characters left", text(a, R.id.limit_hint));

        // With no active default network, every one of the eight cells, the last included, shows
        // the network-error toast and starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        GridView grid = a.findViewById(R.id.share_gridview);
        for (int i = 0; i < 8; i++) {
            int toasts = ShadowToast.shownToastCount();
            click(grid, i);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
