/*
 * Follows one APK through ApkDownloader. startDownload enqueues a DownloadManager request whose
 * destination is a file in the apks cache folder. A DOWNLOAD_COMPLETE broadcast for that id, with
 * the request marked successful, makes the downloader report the local path and tag to
 * onDownloadCompleted and start the package installer view. A later PACKAGE_ADDED broadcast for
 * the package held in that archive reports the same tag to onInstalledCompleted and leaves the
 * static BEANS collection empty. Broadcasts are only handled once the main looper is idled.
 */
package com.melnetor.launchAds.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** An APK download tracked from enqueue to installation. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {
    /**
     * Records listener callbacks in arrival order, so the test checks both order and arguments.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        Host.setUp();
        // BEANS is static, so entries from an earlier test in the same process would otherwise
        // remain.
        ApkDownloader.BEANS.clear();
    }

    @Test
    public void downloadThenInstall() throws Exception {
        ApkDownloader downloader = new ApkDownloader(app);
        downloader.setListener(new IApkListener() {
            public void onDownloadCompleted(String localPath, Object tag) {
                calls.add("downloaded " + localPath + " " + tag);
            }

            public void onInstalledCompleted(String packageName, Object tag) {
                calls.add("installed " + packageName + " " + tag);
            }
        });
        // The arguments are URL, file name, tag, and title; the returned id is the DownloadManager
        // id reused below to find the request and in the completion broadcast.
        long id = downloader.startDownload(app, "http://localhost/game.apk", "game.apk", "ad-7", "Game");
        // The expected destination is the apks cache folder plus the file name passed in.
        File apk = new File(ApkDownloader.getDiskCacheDir(app, "apks"), "game.apk");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(Uri.parse("http://localhost/game.apk"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
        assertEquals("Game", shadowOf(request).getTitle());
        // The description is the file name followed by " is downloading".
        assertEquals("game.apk is downloading", shadowOf(request).getDescription());

        // the download finishes: the file is there and DownloadManager says so
        assertTrue(apk.createNewFile());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completion broadcast is queued on the main looper; idling it runs the downloader's
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("downloaded " + apk.getPath() + " ad-7", calls.get(0));
        // The install request is an ACTION_VIEW on the downloaded file's Uri with the APK MIME
        // type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        // Registers the downloaded file as an archive of com.example.game, the same package the
        // PACKAGE_ADDED broadcast names, so the install can be tied back to this download and its
        // tag "ad-7".
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), game);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("installed com.example.game ad-7", calls.get(1));
        // Once installed, the download's entry is gone from BEANS.
        assertTrue(ApkDownloader.BEANS.isEmpty());
    }
}
