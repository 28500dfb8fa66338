/*
 * Checks CachedImageView: decodeResource caps the density a resource is decoded for, and
 * setImageResource draws the picture fitted and centred. onPause removes the drawn picture,
 * onResume restores it, and changing the resource invalidates the view. Also checks that
 * ImageItemView shows the placeholder at once and later, asynchronously, swaps in a decoded
 * thumbnail through a TransitionDrawable.
 */
package com.melnetor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.melnetor.filtercollage.R;
import com.melnetor.gallery.GalleryUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.Host;

/** The home's background picture and the gallery's photo cell. */
@RunWith(RobolectricTestRunner.class)
public class CachedImageViewTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Laying out first gives the view its size, so fitting and centring apply before drawing.
     */
    private static Bitmap draw(View v, int w, int h) {
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void showsResourceScaledToFitAndDropsItWhilePaused() {
        CachedImageView view = new CachedImageView(ctx);
        // a 360 x 640 mdpi picture, decoded for at most 320 dpi
        assertEquals(720, view.decodeResource(ctx.getResources(), R.drawable.main_bg, Bitmap.Config.ARGB_8888).getWidth());
        view.setImageResource(R.drawable.main_bg);
        Bitmap shot = draw(view, 400, 320); // fitted: 180 x 320, centred
        // 720 × 1280 fitted into 400 × 320 scales by 0.25 to 180 × 320, spanning x 110 to 290. So
        // x 200 shows the picture, while x 100 and 300 stay transparent.
        assertEquals(0xff243b55, shot.getPixel(200, 160));
        assertEquals(0, shot.getPixel(100, 160));
        assertEquals(0, shot.getPixel(300, 160));
        view.onPause();
        assertEquals(0, draw(view, 400, 320).getPixel(200, 160));
        view.onResume();
        assertEquals(0xff243b55, draw(view, 400, 320).getPixel(200, 160));
        // Clears the flag so the next assertion sees only the invalidation caused by
        // setImageResource.
        shadowOf(view).clearWasInvalidated();
        view.setImageResource(R.drawable.dirdefault);
        assertTrue(shadowOf(view).wasInvalidated());
    }

    @Test
    public void photoCellShowsPlaceholderThenThumbnail() throws Exception {
        Host.setUp();
        GalleryUtil.mGalleryUtil = null; // bound to an earlier test's application otherwise
        ImageItemView cell = new ImageItemView(ctx);
        ImageView src = cell.findViewById(R.id.imageview);
        Bitmap placeholder = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cell.loadBmp("gallery/g12.jpg", placeholder);
        assertSame(placeholder, ((BitmapDrawable) src.getDrawable()).getBitmap());
        long end = SystemClock.uptimeMillis() + 10000;
        // Polls until the thumbnail arrives: each pass sleeps so the loading work can progress,
        // then idles the main looper so what it posted there runs.
        while (!(src.getDrawable() instanceof TransitionDrawable)) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Layer 1 of the transition holds the thumbnail bitmap.
        Bitmap thumb = ((BitmapDrawable) ((TransitionDrawable) src.getDrawable()).getDrawable(1)).getBitmap();
        assertEquals(120, thumb.getWidth()); // 720 x 720 sample at 1/6
    }
}
