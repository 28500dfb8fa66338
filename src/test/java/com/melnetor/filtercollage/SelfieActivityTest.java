/*
 * Drives the promo screen's one button in both states of its target package. While the package is
 * absent, a click opens the market details page for it. Once the package is registered with a
 * launcher activity, a second click launches that activity in a new task. The static install
 * helper does the registering through Robolectric's package manager and can be called from other
 * tests.
 */
package com.melnetor.filtercollage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.melnetor.share.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.host.Host;

/** The selfie promo screen. */
@RunWith(RobolectricTestRunner.class)
public class SelfieActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** An installed app with a launcher activity. */
    public static void install(String pkg, String activity) {
        ComponentName c = new ComponentName(pkg, activity);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both the component and its MAIN/LAUNCHER filter are needed so a launcher lookup for the
        // package resolves to this activity; addActivityIfNotPresent keeps a repeated call from
        // adding a second entry.
        pm.addActivityIfNotPresent(c);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(c, launcher);
    }

    @Test
    public void buttonOpensMarketOrLaunchesTheApp() {
        SelfieActivity a = Robolectric.buildActivity(SelfieActivity.class).setup().get();
        a.findViewById(R.id.selfie_button).performClick();
        // Intents started by this button are read from the application's queue, not the
        // activity's.
        assertEquals(Uri.parse("market://details?id=" + AppUtils.PackageNameAizipai), shadowOf(app).getNextStartedActivity().getData());
        install(AppUtils.PackageNameAizipai, AppUtils.PackageNameAizipai + ".MainActivity");
        a.findViewById(R.id.selfie_button).performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(AppUtils.PackageNameAizipai, AppUtils.PackageNameAizipai + ".MainActivity"), launch.getComponent());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
