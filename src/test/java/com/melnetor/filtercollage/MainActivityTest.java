/*
 * Checks the app's start path under Robolectric. The package's MAIN/LAUNCHER query must resolve to
 * MainActivity, which is then built with that launch intent. Once the main looper drains, the
 * AppConfig singleton and the default uncaught-exception handler must hold what start-up put
 * there. Each of four home buttons is then clicked in turn, and the next started intent is matched
 * to its screen.
 */
package com.melnetor.filtercollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.melnetor.filtercollage.setting.SettingActivity;
import com.melnetor.gallery.GalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** The start and the home screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void launcherOpensHomeWhoseButtonsOpenTheScreens() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if no activity declares the launcher filter the list is
        // empty and this throws before any assertion.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), name);
        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AppConfig config = AppConfig.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), config.appContext);
        assertEquals("CHL_QQA", config.channelName);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MainApplication.MainExceptionHandler);

        // Parallel arrays: clicking ids[i] must start screens[i], so both keep the same order and
        // length.
        int[] ids = {R.id.gallery_icon, R.id.main_btn_set, R.id.self_camera_left_icon, R.id.main_btn_love};
        Class<?>[] screens = {GalleryActivity.class, SettingActivity.class, SelfieActivity.class, WebActivity.class};
        Intent started = null;
        for (int i = 0; i < ids.length; i++) {
            assertTrue(home.findViewById(ids[i]).performClick());
            // Each read consumes one queued intent, so a click that started nothing yields null
            // and the next line fails on it.
            started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // Only the last intent, the one for WebActivity, is checked for its url extra.
        assertEquals(WebActivity.URL, started.getStringExtra("url"));
    }
}
