/*
 * Exercises FilterGridLayout under Robolectric. A 300 by 300 layout gets a grey JPEG and a
 * three-region mask. Tests tap the inner FilterGridView to check that region selection follows the
 * mask's colours, and read the view's engine by reflection to check each region's filter,
 * strength, contrast, brightness and saturation. setUp registers the listener before setImage and
 * setMask so every callback is recorded. frame() is needed after each change because the renderer
 * only picks up pending edits on a redraw. save()/restore() and onPause()/onResume() are checked
 * against engine state after a further frame.
 */
package com.melnetor.filtercollage.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.melnetor.filtercollage.resource.Filter;
import com.melnetor.filtercollage.resource.Mask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.Host;

/** The display: region selection by the mask's colours, the renderer's engine, undo (History), pause. */
@RunWith(RobolectricTestRunner.class)
public class FilterGridLayoutTest {
    private FilterGridLayout mLayout;
    private FilterGridView mView;
    private Mask mMask;
    /**
     * Records each listener callback as "new i" when the selection changes and "again i" when the
     * current region is tapped again, so tests can assert the exact sequence of calls.
     */
    private final List<String> mSelected = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mLayout = new FilterGridLayout(activity);
        activity.setContentView(mLayout, new ViewGroup.LayoutParams(300, 300));
        mLayout.setOnSelectChangedListener(new FilterGridLayout.OnSelectChangedListener() {
            public void onSelectChanged(int index) { mSelected.add("new " + index); }
            public void onSelectSelected(int index) { mSelected.add("again " + index); }
        });
        mLayout.setImage(jpeg(600, 600));
        mMask = new Mask("masks/basic/mask_basic_three"); // black | blue | green thirds
        mLayout.setMask(mMask);
        // Touches and redraw requests go straight to the inner surface view, which is only
        // reachable by reflection.
        mView = ReflectionHelpers.getField(mLayout, "mFilterView");
        // The first frame builds the engine, so every test can read it from the start.
        frame();
    }

    /**
     * A uniform grey picture encoded as JPEG bytes, the form setImage takes; only its size matters
     * here, since its aspect decides the canvas, e.g. 300 x 600 inside the 300 px box gives 150 x
     * 300.
     */
    private static byte[] jpeg(int w, int h) {
        Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.GRAY);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, 90, os);
        return os.toByteArray();
    }

    private void frame() throws Exception {
        // Idling first lets posted layout and setup work run before the redraw is requested.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch drawn = new CountDownLatch(1);
        // The callback counts the latch down once the frame is drawn; the 10 s await makes a stuck
        // renderer fail the test instead of hanging it.
        mView.surfaceRedrawNeededAsync(mView.getHolder(), drawn::countDown);
        assertTrue(drawn.await(10, TimeUnit.SECONDS));
    }

    /**
     * Down at x0 and up at x1 at the same y and time; a gap between x0 and x1 models a finger that
     * moved, which must not count as a tap.
     */
    private void tap(float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /**
     * Read afresh on each call because pause and resume replace the engine.
     */
    private FilterGridEngine engine() {
        return ReflectionHelpers.getField(mView, "mEngine");
    }

    @Test
    public void tapSelectsTheRegionItsMaskColourNames() {
        float w = mView.getWidth();
        tap(w / 6, w / 6, 100);         // black (0,0,0): 0
        tap(w / 2, w / 2, 100);         // blue (0,0,255): 1
        tap(w * 5 / 6, w * 5 / 6, 100); // green (0,255,0): 2
        tap(w * 5 / 6, w * 5 / 6, 200); // the same region again
        tap(10, 60, 100);               // moved 50 px: no tap
        tap(-5, -5, 100);               // outside the picture
        assertEquals(Arrays.asList("new 0", "new 1", "new 2", "again 2"), mSelected);
        // Clearing the selection with -1 is still reported through onSelectChanged.
        mLayout.select(-1);
        assertEquals("new -1", mSelected.get(4));

        tap(w / 2, w / 2, 100);                                    // blue: 1
        // A new mask resets the selection, so region 1 of the new mask is reported as new even
        // though the index matches the previous one.
        mLayout.setMask(new Mask("masks/basic/mask_basic_hedao")); // left | right halves
        tap(w * 3 / 4, w * 3 / 4, 100);                            // the right half: 1 of the new mask
        assertEquals(Arrays.asList("new 1", "new 1"), mSelected.subList(5, 7));
    }

    @Test
    public void tapMappingFollowsANewImageAndANewSize() throws Exception {
        mLayout.setImage(jpeg(300, 600)); // the canvas becomes 150 x 300
        tap(125, 125, 100);               // 5/6 across: green (2)
        mLayout.setMask(new Mask("masks/word/mask_word_love")); // a widget around the centre
        // Changing the layout params and running a frame remeasures the view; the next tap must
        // map through the new 100 x 200 canvas.
        mLayout.getLayoutParams().width = 200;                  // the canvas becomes 100 x 200
        mLayout.getLayoutParams().height = 200;
        mLayout.requestLayout();
        frame();
        tap(50, 50, 100);                 // the centre: the widget (1)
        assertEquals(Arrays.asList("new 2", "new 1"), mSelected);
    }

    @Test
    public void rendererRunsEngineUndoRestoresAndPauseRebuilds() throws Exception {
        FilterGridEngine eng = engine();
        assertNotNull(eng);
        // The 600 px image arrives as a 300 px wide root texture, the layout's width.
        assertEquals(300, ((com.melnetor.gles.Texture) ReflectionHelpers.getField(eng, "mTexRoot")).getWidth());
        // One block per colour region of the three-region mask.
        assertEquals(3, (int) ReflectionHelpers.<Integer>getField(eng, "mMaskBlockCount"));
        assertNotNull(ReflectionHelpers.getField(eng, "mTexOut")); // onDrawFrame processed
        assertEquals("filters/Film/Sepia", eng.getFilter(1).mRoot);

        // Saving with region 1 selected and before any edit is what lets restore() return to the
        // configured values below.
        mLayout.select(1);
        mLayout.save();
        Filter invert = new Filter("filters/Film/Invert");
        mLayout.setFilter(invert, 0.3f);
        mLayout.setContrast(0.0f); // bars stop at 0.1
        mLayout.setBrightness(0.8f);
        frame();
        assertEquals(invert, eng.getFilter(1));
        assertArrayEquals(new float[] {0.3f, 0.1f, 0.8f},
                new float[] {eng.getStrength(1), eng.getContrast(1), eng.getBrightness(1)}, 1e-6f);

        // Restore puts back the configured filter and the neutral 1, 0.5, 0.5 both in the Mask and
        // in the engine.
        mLayout.restore();
        frame();
        assertEquals("filters/Film/Sepia", mMask.getFilters()[1].mRoot);
        assertEquals("filters/Film/Sepia", eng.getFilter(1).mRoot);
        assertArrayEquals(new float[] {1f, 0.5f, 0.5f},
                new float[] {eng.getStrength(1), eng.getContrast(1), eng.getBrightness(1)}, 1e-6f);

        // Set after restore and never saved; it can only survive the engine rebuild on resume if
        // it was written into the mask.
        mLayout.setSaturation(0.7f);
        mLayout.onPause(); // the engine goes; a new one is built from the mask on resume
        mLayout.onResume();
        frame();
        assertNotSame(eng, engine());
        assertEquals("filters/Film/Sepia", engine().getFilter(1).mRoot);
        assertEquals(0.7f, engine().getSaturation(1), 1e-6f);
    }
}
