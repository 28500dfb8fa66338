/*
 * Drives SettingActivity row by row by touching each row and idling the main looper. It checks the
 * watermark toggle, the feedback entry and its reply indicator, the update check with its dialog
 * and download, the share chooser and the store rating link. Feedback replies and update answers
 * are fed in through the "umeng.fb.replies" and "umeng.update" system properties; setUp clears the
 * cached update response and listener and tearDown clears both properties, so no test sees
 * another's state.
 */
package com.melnetor.filtercollage.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.filtercollage.AppConfig;
import com.melnetor.filtercollage.R;
import com.umeng.fb.ConversationActivity;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/** The settings screen, row by row. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The download path written into the update answer; the test expects exactly one download
     * request for it.
     */
    static final String APK = "http://localhost/FilterCollage.apk";

    @Before
    public void setUp() {
        Host.setUp();
        // Without clearing, an update result cached by an earlier test would decide the check.
        AppConfig.getInstance().mUpdateResponeInfo = null;
        UmengUpdateAgent.setUpdateListener(null);
    }

    @After
    public void tearDown() {
        System.clearProperty("umeng.fb.replies");
        System.clearProperty("umeng.update");
    }

    /**
     * Idling after setup lets work posted during creation, such as the reply check, finish before
     * assertions.
     */
    SettingActivity start() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** A finger down and up on a row. */
    void tap(SettingActivity a, int id) {
        // The touch at (5, 5) lies inside the row; idling afterwards runs whatever the click
        // handler posted.
        View row = a.findViewById(id);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes an update answer as a properties file with versionCode, version, updateLog and path;
     * the installed build shows as 1.3, so versionCode 14 counts as newer and 13 does not.
     */
    void serveUpdate(int versionCode) throws Exception {
        File f = File.createTempFile("update", ".properties");
        try (FileWriter w = new FileWriter(f)) {
            w.write("versionCode=" + versionCode + "\nversion=1.4\nupdateLog=Faster saving\npath=" + APK + "\n");
        }
        System.setProperty("umeng.update", f.getPath());
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsRows() throws Exception {
        System.setProperty("umeng.fb.replies", "Thanks, fixed in 1.4");
        serveUpdate(14);
        SettingActivity a = start();
        assertEquals("Version 1.3", text(a.getWindow().getDecorView(), R.id.set_version_txt));
        View replyDot = a.findViewById(R.id.feedback_new_check_image);
        assertEquals(View.VISIBLE, replyDot.getVisibility());

        // Reading the flag first lets the toggle check hold from either starting state; the switch
        // image must then show the new state.
        boolean watermark = AppConfig.getInstance().isHelpViewOn("set_watermark");
        tap(a, R.id.watermark_rl);
        assertEquals(!watermark, AppConfig.getInstance().isHelpViewOn("set_watermark"));
        ImageView sw = a.findViewById(R.id.watermark_image);
        assertEquals(watermark ? R.drawable.setting_switch_off : R.drawable.setting_switch_on,
                shadowOf(sw.getDrawable()).getCreatedFromResId());

        // Opening feedback hides the reply dot and stores dev_reply false in the "umeng_fb"
        // preferences.
        tap(a, R.id.feedback_rl);
        assertEquals(ConversationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, replyDot.getVisibility());
        assertFalse(a.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE).getBoolean("dev_reply", true));

        // With versionCode 14 served, the check opens a dialog showing the version and log and
        // marks the row as new; the right button dismisses it and enqueues one download.
        tap(a, R.id.check_version_rl);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("1.4", text(d.getWindow().getDecorView(), R.id.update_version));
        assertEquals("Faster saving", text(d.getWindow().getDecorView(), R.id.update_exitor));
        assertEquals(View.VISIBLE, a.findViewById(R.id.new_check_image).getVisibility());
        d.findViewById(R.id.dialog_rightbutton).performClick();
        assertFalse(d.isShowing());
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Uri.parse(APK), shadowOf(shadowOf(dm).getRequest(0)).getUri());

        // Sharing goes through a chooser wrapping a plain-text send intent with the share string.
        tap(a, R.id.friend_rl);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(a.getString(R.string.setting_share_text), send.getStringExtra(Intent.EXTRA_TEXT));

        // Rating opens the store details URI built from this app's package name.
        tap(a, R.id.score_rl);
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void updateCheckWithoutNewerVersion() throws Exception {
        SettingActivity a = start();
        // No replies property was set, so the reply dot stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.feedback_new_check_image).getVisibility());
        tap(a, R.id.check_version_rl);
        // With no update answer, the check only shows the no-update toast.
        assertEquals(a.getString(R.string.update_info_1), ShadowToast.getTextOfLatestToast());
        serveUpdate(13);
        // Clearing toasts makes the next assertion see the toast from the second check, not the
        // first.
        ShadowToast.reset();
        tap(a, R.id.check_version_rl);
        assertEquals(a.getString(R.string.update_info_1), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, a.findViewById(R.id.new_check_image).getVisibility());
        // A served versionCode of 13 is recorded as no update: no dialog, no new marker.
        assertFalse(AppConfig.getInstance().mUpdateResponeInfo.hasUpdate);
    }
}
