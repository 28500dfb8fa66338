/*
 * Checks StorageUtil against Robolectric's content resolver and storage shadows. addImage writes
 * the bitmap to the path and inserts a MediaStore row. updateImageToMediaStore moves the file and
 * rewrites the row, but fails and changes nothing when the target folder does not exist.
 * deleteImageMediaStore removes the row. The space helpers turn StatFs block counts into bytes, or
 * return PREPARING while external storage is being checked.
 */
package com.melnetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.host.Host;

/** MediaStore rows for saved pictures, and the free space checks. */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {
    private ContentResolver cr;

    @Before
    public void setUp() {
        Host.setUp();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns null when the query finds no row; otherwise every column is read as text in the
     * order of cols, so a whole row compares as one string.
     */
    private String[] row(Uri uri) {
        String[] cols = {"_data", "title", "_display_name", "mime_type", "orientation", "width", "height"};
        try (Cursor c = cr.query(uri, cols, null, null, null)) {
            if (!c.moveToFirst()) return null;
            String[] out = new String[cols.length];
            for (int i = 0; i < cols.length; i++) out[i] = c.getString(i);
            return out;
        }
    }

    @Test
    public void addsUpdatesAndDeletesRowsAndChecksSpace() {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        String path = dir + "/IMG_1.jpg";
        Uri uri = StorageUtil.addImage(cr, path, 1000L, null, 90, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        assertEquals(64, BitmapFactory.decodeFile(path).getWidth());
        // Title is the file name without its extension, the display name keeps it, and orientation
        // and size come from the call and the bitmap.
        assertEquals("[" + path + ", IMG_1, IMG_1.jpg, image/jpeg, 90, 64, 48]", Arrays.toString(row(uri)));
        // The orientation is also written into the file's EXIF data.
        assertEquals(90, ExifUtil.getOrientation(path));

        // The target lies in a folder that was never created, so the update fails and the row
        // keeps the old path.
        assertFalse(StorageUtil.updateImageToMediaStore(uri, path, dir + "/none/IMG_2.png", 64, 48, 1000L, 0, 0, null, cr));
        assertEquals(path, row(uri)[0]);
        String moved = dir + "/IMG_2.png";
        assertTrue(StorageUtil.updateImageToMediaStore(uri, path, moved, 64, 48, 1000L, 0, 0, null, cr));
        assertTrue(new File(moved).exists());
        assertFalse(new File(path).exists());
        // Moving to a .png switches the MIME type to image/png, and orientation takes the 0 passed
        // in.
        assertEquals("[" + moved + ", IMG_2, IMG_2.png, image/png, 0, 64, 48]", Arrays.toString(row(uri)));

        assertTrue(StorageUtil.deleteImageMediaStore(uri, cr));
        assertNull(row(uri));

        ShadowStatFs.registerStats(StorageUtil.ORIGINAL_DIR, 2000, 1000, 800);  // 800 x 4096 bytes free
        assertEquals(800L * 4096, StorageUtil.getAvailableSpace());
        // 800 × 4096 = 3,276,800 bytes passes the check, while the 700 blocks below give 2,867,200
        // and fail it.
        assertTrue(StorageUtil.checkStorage());
        ShadowStatFs.registerStats(StorageUtil.ORIGINAL_DIR, 2000, 1000, 700);  // under 3,000,000 bytes
        assertFalse(StorageUtil.checkStorage());
        // While the card is being checked, the available space is the PREPARING marker rather than
        // a byte count.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
        assertEquals(StorageUtil.PREPARING, StorageUtil.getAvailableSpace());
        ShadowStatFs.registerStats("/data", 100, 50, 25);
        // System space is read from /data: 25 available blocks × 4096 = 102,400 bytes.
        assertEquals(25L * 4096, StorageUtil.getSystemAvailableSize());
    }

    @Test
    public void insertTakesJpegForAnUnknownExtension() {
        Uri uri = StorageUtil.insertImageToMediaStore("/sdcard/x/shot.qqz", 1, 1, 0, 0, 0, null, cr);
        // An extension it does not know falls back to image/jpeg, while the display name keeps
        // ".qqz".
        assertEquals("image/jpeg", row(uri)[3]);
        assertEquals("shot.qqz", row(uri)[2]);
        // A null resolver gives a null Uri rather than an exception.
        assertNull(StorageUtil.insertImageToMediaStore("/sdcard/x/shot.jpg", 1, 1, 0, 0, 0, null, null));
    }
}
