/*
 * Robolectric tests open CropActivity with each way an intent can carry a picture. jpeg writes a
 * solid picture, optionally tagged with an EXIF orientation; start idles the main looper so
 * loading has run; okAndCheck follows OK through to the JPEG left for the editor.
 */
package com.melnetor.filtercollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.edmodo.cropper.CropImageView;
import com.melnetor.filtercollage.editor.EditorActivity;
import com.melnetor.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/** The crop screen, from a path, a data Uri or a share; its refusals. */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    @Before
    public void setUp() {
        Host.setUp();
        // mCropByte is the crop's output slot; clearing it keeps a result from an earlier test
        // from passing the size check.
        AppConfig.getInstance().mCropByte = null;
    }

    static File jpeg(File f, int w, int h, int orientation) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // Orientation 0 writes no tag at all, so the picture reads as untagged.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return f;
    }

    static File external(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
    }

    static CropActivity start(Intent intent) {
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    /** OK: waits for the background crop, checks the JPEG against the frame on a w x h original. */
    static void okAndCheck(CropActivity crop, int w, int h) throws Exception {
        // The frame is read before the click, in original-picture pixels for the w x h passed in,
        // which for a rotated picture is its upright size.
        RectF frame = ((CropImageView) crop.findViewById(R.id.CropImageView)).getTransformRectF(w, h);
        crop.findViewById(R.id.crop_ok).performClick();
        // Polls every 20 ms for up to 10 seconds, since the crop runs off the main thread and
        // finishes the screen when done; the final idle then runs whatever it posted.
        long end = SystemClock.uptimeMillis() + 10000;
        while (!crop.isFinishing()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        byte[] out = AppConfig.getInstance().mCropByte;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(out, 0, out.length, o);
        assertEquals(Math.round(frame.width()), o.outWidth);
        assertEquals(Math.round(frame.height()), o.outHeight);
        Intent next = shadowOf(crop).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void cropsPathSquareOrFreeAndHandsJpegToEditor() throws Exception {
        File f = jpeg(external("big.jpg"), 2400, 1600, 0);
        CropActivity crop = start(new Intent().putExtra("path", f.getPath()));
        CropImageView view = crop.findViewById(R.id.CropImageView);
        // The screen opens in 1:1 mode, so on a 2400x1600 picture the frame is the largest square,
        // 1600 by 1600 within one pixel.
        assertTrue(crop.findViewById(R.id.crop_1_1).isSelected());
        RectF square = view.getTransformRectF(2400, 1600);
        assertEquals(1600, square.width(), 1);
        assertEquals(1600, square.height(), 1);

        crop.findViewById(R.id.crop_free).performClick();
        assertTrue(crop.findViewById(R.id.crop_free).isSelected());
        assertFalse(crop.findViewById(R.id.crop_1_1).isSelected());
        RectF free = view.getTransformRectF(2400, 1600);
        // Free mode starts at the picture's own ratio, 2400/1600 = 1.5, but narrower than the full
        // width.
        assertEquals(1.5f, free.width() / free.height(), 0.01f);
        assertTrue(free.width() < 2400);
        okAndCheck(crop, 2400, 1600);
    }

    @Test
    public void loadsDataUriAndSharedImageAndCancels() throws Exception {
        File turned = jpeg(external("turned.jpg"), 300, 200, ExifInterface.ORIENTATION_ROTATE_90);
        // The 300x200 file is tagged ROTATE_90 and loaded through its MediaStore row, so the crop
        // works on an upright 200x300 picture.
        Uri row = StorageUtil.insertImageToMediaStore(turned.getPath(), 300, 200, 0, 0, turned.length(), null,
                RuntimeEnvironment.getApplication().getContentResolver());
        CropActivity crop = start(new Intent().setData(row));
        crop.findViewById(R.id.crop_free).performClick();
        okAndCheck(crop, 200, 300);

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg(external("shared.jpg"), 120, 90, 0)));
        crop = start(send);
        // A shared picture opens normally; cancel finishes the screen without starting another.
        assertFalse(crop.isFinishing());
        crop.findViewById(R.id.crop_cancel).performClick();
        assertTrue(crop.isFinishing());
        assertNull(shadowOf(crop).getNextStartedActivity());

        Intent jpegShare = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg(external("sent.jpg"), 160, 120, 0)));
        assertEquals(CropActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(jpegShare, 0).activityInfo.name);
        okAndCheck(start(jpegShare), 160, 120);
    }

    @Test
    public void refusesPrivateFilesAndUndecodableOnes() throws Exception {
        String data = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
        File secret = jpeg(new File(data, "files/secret.jpg"), 100, 100, 0);
        String ext = Environment.getExternalStorageDirectory().getPath();
        // Builds an external path that climbs back to the root: e.g. /storage/emulated/0 splits
        // into four parts, giving three /.. steps, and the absolute secret path follows, so the
        // path starts in external storage yet names the private file.
        String dotted = ext + "/..".repeat(ext.split("/").length - 1) + secret.getPath();
        File text = external("note.jpg");
        text.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(text)) {
            os.write("not a picture".getBytes());
        }
        Intent[] refused = {
            new Intent().putExtra("path", secret.getPath()),
            new Intent().putExtra("path", dotted),
            new Intent().setData(Uri.fromFile(secret)),
            new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)),
            new Intent().putExtra("path", text.getPath()),
        };
        // Each case resets the toast record, then expects the screen to finish at once with the
        // same message: an app-private file by path, by dotted path, by data Uri or by share, and
        // a .jpg that holds only text.
        for (Intent intent : refused) {
            ShadowToast.reset();
            assertTrue(intent.toString(), start(intent).isFinishing());
            assertEquals("This picture cannot be opened.", ShadowToast.getTextOfLatestToast());
        }
    }
}
