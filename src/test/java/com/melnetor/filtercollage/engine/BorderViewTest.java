package com.melnetor.filtercollage.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashed outline of a mask's regions. */
@RunWith(RobolectricTestRunner.class)
public class BorderViewTest {
    private static int white(Bitmap b, int x0, int y0, int dx, int dy, int n) {
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (b.getPixel(x0 + i * dx, y0 + i * dy) == 0xffffffff) count++;
        }
        return count;
    }

    @Test
    public void drawsEachEdgeOfTwoCellsOnceDashed() {
        BorderView view = new BorderView(RuntimeEnvironment.getApplication());
        view.setMaskSize(new RectF(0, 0, 100, 100));
        view.layout(0, 0, 200, 200);
        float[][] cells = {{0, 0, 50, 0, 50, 100, 0, 100}, {50, 0, 100, 0, 100, 100, 50, 100}};
        view.setMaskBorder(cells, true, true);
        Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));

        // 5 px dashes, 5 px gaps; the shared edge run both ways would fill its gaps
        int shared = white(shot, 100, 0, 0, 1, 200);
        assertTrue("shared edge " + shared, shared > 80 && shared < 120);
        assertTrue(white(shot, 1, 0, 0, 1, 200) > 80);   // left edge, kept inside the view
        assertTrue(white(shot, 0, 198, 1, 0, 200) > 80); // bottom edge
        assertEquals(0, white(shot, 20, 20, 1, 1, 60));   // inside a cell
    }
}
