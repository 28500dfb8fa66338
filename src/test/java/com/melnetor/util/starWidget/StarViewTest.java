/*
 * Checks the home screen's StarView by drawing it into a screen-sized bitmap and counting
 * non-transparent pixels. While the activity is shown, the stars are larger after 250 ms of
 * main-looper time than after 100 ms. After pause nothing is drawn, and three further seconds of
 * looper time bring nothing back.
 */
package com.melnetor.util.starWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.MainActivity;
import com.melnetor.filtercollage.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Host;

/** The home's twinkling stars. */
@RunWith(RobolectricTestRunner.class)
public class StarViewTest {
    private static Bitmap draw(StarView v) {
        AppConfig c = AppConfig.getInstance();
        // Sized from AppConfig's screen width and height, so stars placed anywhere on screen are
        // captured.
        Bitmap b = Bitmap.createBitmap(c.screenWidth, c.screenHeight, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static int lit(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Any pixel that is not fully transparent black counts as lit.
                if (b.getPixel(x, y) != 0) n++;
            }
        }
        return n;
    }

    @Test
    public void homeStarsPulseWhileShownAndStopWhenPaused() {
        Host.setUp();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        StarView stars = home.get().findViewById(R.id.star);
        assertTrue(lit(draw(stars)) > 0);
        // idleFor advances the main looper's clock and runs the callbacks that fall due, so the
        // animation moves without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap small = draw(stars);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Bitmap big = draw(stars);
        assertTrue(lit(big) > lit(small));

        home.pause();
        assertEquals(0, lit(draw(stars)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the later groups' starts were dropped too
        assertEquals(0, lit(draw(stars)));
    }
}
