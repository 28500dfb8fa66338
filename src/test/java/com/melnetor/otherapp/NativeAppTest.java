/*
 * Exercises NativeAppManager and the three screens that promote sister apps. The home screen's nat
 * slot opens a promo screen; once that app is installed, the slot launches it instead, but only if
 * its expected launch activity exists. Each promo screen's download image opens the market page
 * until the app is installed, then launches it. Whether the feature is locked depends on the
 * nativeAppBlackList parameter (set here through a system property), the app's channel, and the
 * network state. Because the manager is a static singleton, tests clear it by reflection before
 * building a new one.
 */
package com.melnetor.otherapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.MainActivity;
import com.melnetor.filtercollage.R;
import com.melnetor.filtercollage.SelfieActivityTest;
import com.melnetor.otherapp.activity.CrazyEmojiActivity;
import com.melnetor.otherapp.activity.CrazyFaceActivity;
import com.melnetor.otherapp.activity.HerCameraActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** The sister-app slot on the home screen and the three promo screens. */
@RunWith(RobolectricTestRunner.class)
public class NativeAppTest {
    /**
     * SCREENS and APPS are parallel: index i pairs a promo screen with its app's package name and
     * launch activity.
     */
    static final Class<?>[] SCREENS = {CrazyFaceActivity.class, CrazyEmojiActivity.class, HerCameraActivity.class};
    static final String[][] APPS = {
            {NativeAppManager.PackageNameCrazyFace, NativeAppManager.LaunchActivityCrazyFace},
            {NativeAppManager.PackageNameCrazyEmoji, NativeAppManager.LaunchActivityCrazyEmoji},
            {NativeAppManager.PackageNameHerCamera, NativeAppManager.LaunchActivityHerCamera}};
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        forget();
    }

    /** The manager is a process-wide singleton: forget it so the next getInstance reads the settings again. */
    static void forget() throws Exception {
        Field f = NativeAppManager.class.getDeclaredField("mNativeAppManager");
        f.setAccessible(true);
        // The field is static, so the receiver passed to set is null.
        f.set(null, null);
    }

    @After
    public void tearDown() {
        // System properties are process-wide and would leak the blacklist into the next test.
        System.clearProperty("umeng.param.nativeAppBlackList");
    }

    /**
     * Drops the singleton first; otherwise getInstance would return the manager built from the
     * previous list.
     */
    NativeAppManager fresh(String blackList) throws Exception {
        forget();
        System.setProperty("umeng.param.nativeAppBlackList", blackList);
        return NativeAppManager.getInstance(app);
    }

    @Test
    public void homeSlotOpensPromoScreenOrLaunchesApp() {
        // With only these two channels listed, the slot is expected to be visible.
        System.setProperty("umeng.param.nativeAppBlackList", "CHL_360A,CHL_BAIDU");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View slot = home.findViewById(R.id.nat);
        assertEquals(View.VISIBLE, slot.getVisibility());
        slot.performClick();
        String screen = shadowOf(app).getNextStartedActivity().getComponent().getClassName();
        // Finds which app the slot chose by matching the started screen's class name in SCREENS; i
        // then indexes APPS.
        int i = 0;
        while (!SCREENS[i].getName().equals(screen)) i++;
        SelfieActivityTest.install(APPS[i][0], APPS[i][0] + ".OtherActivity"); // installed, launch activity gone
        // From here, starting an activity that no installed package declares fails as on a device.
        // A click while the launch activity is missing must therefore start nothing.
        shadowOf(app).checkActivities(true);
        slot.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        SelfieActivityTest.install(APPS[i][0], APPS[i][1]);
        slot.performClick();
        // With the right launch activity installed, the click starts an ACTION_MAIN intent aimed
        // straight at that component.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(new ComponentName(APPS[i][0], APPS[i][1]), launch.getComponent());
    }

    @Test
    public void promoScreensOpenMarketOrLaunchApp() {
        for (int i = 0; i < 3; i++) {
            // asSubclass is needed because SCREENS holds Class<?>, while buildActivity wants an
            // Activity class.
            Activity a = Robolectric.buildActivity(SCREENS[i].asSubclass(Activity.class)).setup().get();
            a.findViewById(R.id.download_image).performClick();
            // While the app is absent, the button opens the market page for its package.
            assertEquals(Uri.parse("market://details?id=" + APPS[i][0]), shadowOf(app).getNextStartedActivity().getData());
            SelfieActivityTest.install(APPS[i][0], APPS[i][1]);
            a.findViewById(R.id.download_image).performClick();
            assertEquals(new ComponentName(APPS[i][0], APPS[i][1]), shadowOf(app).getNextStartedActivity().getComponent());
        }
    }

    @Test
    public void blackListDecidesTheLock() throws Exception {
        String channel = AppConfig.getInstance().channelName;
        // An empty list locks the feature, "off" yields no app to show, and listing this build's
        // channel locks it too.
        assertTrue(fresh("").isNativeAppLock());
        assertNull(fresh("off").getRandomNativeApp());
        assertTrue(fresh("CHL_360A," + channel).isNativeAppLock());
        // A list naming only another channel leaves the feature open.
        NativeAppManager open = fresh("CHL_360A");
        assertFalse(open.isNativeAppLock());
        assertNotNull(open.getRandomNativeApp());
        // With no active default network, a freshly read manager locks again under the same list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        assertTrue(fresh("CHL_360A").isNativeAppLock());
    }
}
