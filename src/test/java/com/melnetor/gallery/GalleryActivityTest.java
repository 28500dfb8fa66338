/*
 * Runs GalleryActivity against real JPEGs written to external storage and registered in
 * MediaStore, waiting on background loads with until(). The folder list holds a Samples entry plus
 * one row per MediaStore folder, and thumbnails pass through GalleryUtil's disk cache. Tapping a
 * folder swaps in its grid, tapping a photo starts CropActivity with the photo's path, and back
 * returns to the list and then finishes the activity. loadBuckets is also checked directly on
 * inserted rows for grouping and order. setUp drops the GalleryUtil singleton so each test gets
 * one bound to its own app.
 */
package com.melnetor.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetor.filtercollage.CropActivity;
import com.melnetor.filtercollage.R;
import com.melnetor.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Host;

/** The folder list (samples and MediaStore folders), a folder's grid, a photo to the crop screen, back. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    @Before
    public void setUp() {
        Host.setUp();
        GalleryUtil.mGalleryUtil = null; // its context and cache folder belong to one app (one test)
    }

    /**
     * Writes a 200 x 150 JPEG, registers it in MediaStore with its size and byte length, and
     * returns its path; the folder's last part becomes the bucket name.
     */
    static String photo(String folder, String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        assertNotNull(StorageUtil.insertImageToMediaStore(f.getPath(), 200, 150, 0, 0, f.length(), null,
                RuntimeEnvironment.getApplication().getContentResolver()));
        return f.getPath();
    }

    /**
     * Polls by idling the looper, testing the condition and sleeping 20 ms of wall time, failing
     * after 10 s.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000; // the looper's clock stands still
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Searches only the list's current children, so a row scrolled out of view counts as missing.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.textview_name)).getText().toString())) return v;
        }
        throw new AssertionError("no row " + name);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsFoldersOpensGridPicksPhotoAndGoesBack() throws Exception {
        String a1 = photo("Pictures/Alpha", "a1.jpg");
        String b1 = photo("DCIM/Beta", "b1.jpg");
        String b2 = photo("DCIM/Beta", "b2.jpg");
        ActivityController<GalleryActivity> ctl = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity gallery = ctl.get();
        ListView list = gallery.findViewById(R.id.listview_bucket);
        // Three rows: Samples, Alpha and Beta.
        until(() -> list.getChildCount() == 3);

        // Samples shows 4, matching the four cells of the samples grid opened later, and carries
        // the new marker.
        assertEquals("4", text(row(list, "Samples"), R.id.textview_count));
        assertEquals(View.VISIBLE, row(list, "Samples").findViewById(R.id.textview_new).getVisibility());
        assertEquals("1", text(row(list, "Alpha"), R.id.textview_count));
        assertEquals("2", text(row(list, "Beta"), R.id.textview_count));
        DiskLruCache cache = GalleryUtil.getInstance(gallery).mDiskCache;
        // A TransitionDrawable on every row's image means each thumbnail has loaded and faded in;
        // only then are the cache entries checked, keyed by file path or by "gallery/" plus the
        // sample name, with one thumbnail file per row.
        until(() -> {
            for (int i = 0; i < 3; i++) {
                if (!(((ImageView) list.getChildAt(i).findViewById(R.id.imageview)).getDrawable() instanceof TransitionDrawable)) return false;
            }
            return true;
        });
        assertNotNull(cache.get("gallery/" + gallery.mSample[0]));
        assertNotNull(cache.get(a1));
        assertEquals(3, DiskLruCache.getDiskCacheDir(gallery, "thumbnails").list().length);

        // Opening Beta titles the screen with the folder name and labels back as "Albums".
        int pos = list.indexOfChild(row(list, "Beta"));
        list.performItemClick(list.getChildAt(pos), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beta", gallery.mTvTitle.getText().toString());
        assertEquals("Albums", gallery.mTvBack.getText().toString());
        GridView grid = gallery.findViewById(R.id.gridview_image);
        // Grid order is not asserted, so the picked path may be either Beta photo.
        until(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).performClick();
        Intent crop = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        String picked = crop.getStringExtra("path");
        assertTrue(picked, picked.equals(b1) || picked.equals(b2));

        // Back from the grid removes the grid view and shows the folder list again.
        gallery.mTvBack.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Choose an album", gallery.mTvTitle.getText().toString());
        assertNull(gallery.findViewById(R.id.gridview_image));
        assertTrue(list.isShown());

        // Position 0 is Samples; picking a sample passes "gallery/" plus its name as the path.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Samples", gallery.mTvTitle.getText().toString());
        GridView samples = gallery.findViewById(R.id.gridview_image);
        until(() -> samples.getChildCount() == 4);
        samples.getChildAt(1).performClick();
        assertEquals("gallery/" + gallery.mSample[1], shadowOf(gallery).getNextStartedActivity().getStringExtra("path"));

        // The first back closes the grid, the second finishes the activity.
        gallery.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isShown());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
        ctl.destroy();
        Field anim = PhotoFolderFragment.class.getDeclaredField("animImage"); // static: would keep the screen alive
        anim.setAccessible(true);
        // After destroy the static image reference must have been cleared.
        assertNull(anim.get(null));
    }

    @Test
    public void thumbnailShowsWithoutPlaceholder() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Loading with a null third argument must still end in a faded-in thumbnail.
        GalleryUtil.getInstance(RuntimeEnvironment.getApplication()).loadBitmap("gallery/g12.jpg", view, null);
        until(() -> view.getDrawable() instanceof TransitionDrawable);
    }

    @Test
    public void groupsPhotosIntoBucketsNewestFirst() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Rows are path and date_added. Traced: B holds 300 and 50, A holds 200 and 100, so B
        // comes first for its newest photo 300, each thumb is the folder's newest file, and items
        // run newest first, putting 2.png and the 100 entry at index 1.
        Object[][] rows = {{"/s/A/1.jpg", 100}, {"/s/B/1.jpg", 300}, {"/s/A/2.jpg", 200}, {"/s/B/2.png", 50}};
        for (Object[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("_data", (String) r[0]);
            v.put("date_added", (Integer) r[1]);
            v.put("mime_type", ((String) r[0]).endsWith("png") ? "image/png" : "image/jpeg");
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
        List<GalleryUtil.BucketInfo> buckets = GalleryUtil.loadBuckets(cr);
        assertEquals(2, buckets.size());
        GalleryUtil.BucketInfo b = buckets.get(0), a = buckets.get(1);
        assertEquals("B", b.bucket_display_name);
        assertEquals(2, b.count);
        assertEquals("/s/B/1.jpg", b.thumb_data);
        assertEquals("/s/B/2.png", b.innerItem.get(1)._data);
        assertEquals("A", a.bucket_display_name);
        assertEquals(2, a.count);
        assertEquals("/s/A/2.jpg", a.thumb_data);
        assertEquals(100, a.innerItem.get(1).date_added);
    }
}
