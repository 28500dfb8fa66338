/*
 * Robolectric tests drive the real screens after Host.setUp and check the banner and interstitial
 * plumbing from outside. Ad answers run as posted main-looper work, so a check made before idling
 * sees the pending state and one made after sees the answer. The static loading toast would carry
 * over between tests, so setUp clears it.
 */
package com.melnetor.ad.gdt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.CropActivity;
import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.ShareActivity;
import com.melnetor.filtercollage.editor.EditorActivity;
import com.melnetor.gallery.GalleryActivity;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.InterstitialAD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Host;

/** GDT banners in the screens, the interstitial with its loading toast, destroy. */
@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
        AdUtils.mLoadingToast = null;
    }

    @After
    public void tearDown() {
        System.clearProperty("gdt.noad");
    }

    ActivityController<ShareActivity> share() {
        // ShareActivity gets a media content Uri plus the file path in the _data extra; an
        // unstarted controller lets each test choose how far the lifecycle runs.
        return Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)
                .setData(Uri.parse("content://media/external/images/media/1")).putExtra("_data", "/sdcard/a.jpg"));
    }

    ViewGroup adContainer(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.ad_container);
    }

    @Test
    public void bannerLandsInEachScreen() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // One small real JPEG serves two screens: the crop screen reads it by path from a temp
        // file, and its bytes go into mCropByte, where the crop screen leaves its result for the
        // editor.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            jpeg.writeTo(os);
        }
        AppConfig.getInstance().mCropByte = jpeg.toByteArray();
        Activity[] screens = {share().setup().get(),
                Robolectric.buildActivity(GalleryActivity.class).setup().get(),
                Robolectric.buildActivity(CropActivity.class, new Intent(app, CropActivity.class)
                        .putExtra(CropActivity.PATH, photo.getPath())).setup().get(),
                Robolectric.buildActivity(EditorActivity.class).setup().get()};
        for (Activity a : screens) {
            ViewGroup c = adContainer(a);
            assertEquals(a.getClass().getName(), 1, c.getChildCount());
            assertTrue(c.getChildAt(0) instanceof BannerView);
        }
        // a screen closed before the ad answers gets none: its banner is destroyed
        ActivityController<ShareActivity> closed = share().create().start().resume();
        closed.pause().stop().destroy();
        assertEquals(0, adContainer(closed.get()).getChildCount());
    }

    @Test
    public void interstitialShowsLoadingToastUntilTheAdAnswers() {
        Activity a = share().setup().get();
        // A null first argument means there is no earlier ad; the returned ad is kept and passed
        // back in later.
        InterstitialAD ad = AdUtils.loadInterstitialAD(null, a, AdConfig.GDT_InterstitialAD_SHOP);
        Toast loading = AdUtils.mLoadingToast;
        LinearLayout root = loading.getView().findViewById(R.id.ll_root);
        // The toast's root is pushed right by a quarter of the display width, e.g. 120 on a
        // 480-wide display.
        assertEquals(a.getWindowManager().getDefaultDisplay().getWidth() / 4,
                ((LinearLayout.LayoutParams) root.getLayoutParams()).leftMargin);
        // The toast is still up before idling; the ad answer posted to the main looper cancels it
        // and clears the static field.
        assertFalse(shadowOf(loading).isCancelled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(loading).isCancelled());
        assertNull(AdUtils.mLoadingToast);
        // the last ad is reused; once destroyed it answers no more and the toast stays
        assertSame(ad, AdUtils.loadInterstitialAD(ad, a, AdConfig.GDT_InterstitialAD_SHOP));
        shadowOf(Looper.getMainLooper()).idle();
        AdUtils.destory(ad);
        // After destory the same ad is passed again: a new loading toast appears and, with no
        // answer coming, stays in the field.
        AdUtils.loadInterstitialAD(ad, a, AdConfig.GDT_InterstitialAD_SHOP);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AdUtils.mLoadingToast);
    }

    @Test
    public void noAdLeavesContainerEmptyAndEndsToast() {
        // With the gdt.noad property set, no banner is added to the share screen, yet the
        // interstitial's loading toast is still cancelled and cleared once the answer comes.
        System.setProperty("gdt.noad", "5004");
        Activity a = share().setup().get();
        assertEquals(0, adContainer(a).getChildCount());
        AdUtils.loadInterstitialAD(null, a, AdConfig.GDT_InterstitialAD_SHOP);
        Toast loading = AdUtils.mLoadingToast;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(loading).isCancelled());
        assertNull(AdUtils.mLoadingToast);
    }
}
