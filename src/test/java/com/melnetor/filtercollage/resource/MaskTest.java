/*
 * Loads masks from asset paths and checks what their config yields: a filter and border polygon
 * per region and neutral adjustment values. assertAsConfigured holds the expected state of the
 * three-region mask, so the same check runs once after construction and again after reset() has
 * undone edits to filter, strength, brightness, contrast and saturation.
 */
package com.melnetor.filtercollage.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A mask as its config.json describes it, and reset() going back to that. */
@RunWith(RobolectricTestRunner.class)
public class MaskTest {
    private static void assertAsConfigured(Mask m) {
        assertEquals(3, m.getCount());
        assertEquals("filters/Classic/Gray", m.getFilters()[0].mRoot);
        assertEquals("filters/Film/Sepia", m.getFilters()[1].mRoot);
        assertEquals("filters/Classic/Warm", m.getFilters()[2].mRoot);
        // Region 1's border is a quad of x,y pairs: the middle third of a 256-unit square, from 86
        // to 171 across and 0 to 256 down.
        assertArrayEquals(new float[] {86, 0, 171, 0, 171, 256, 86, 256}, m.getBorders()[1], 0f);
        assertArrayEquals(new float[] {1, 1, 1}, m.getFilterStrengths(), 0f);
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f}, m.getFilterBrightness(), 0f);
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f}, m.getFilterContrast(), 0f);
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f}, m.getFilterSaturation(), 0f);
        assertFalse(m.allowTransform());
    }

    @Test
    public void configGivesFiltersBordersNeutralValuesAndResetDropsEdits() {
        Mask m = new Mask("masks/basic/mask_basic_three");
        assertAsConfigured(m);
        m.setFilter(1, null);
        m.setFilterStrength(1, 0.2f);
        m.setFilterBrightness(0, 0.9f);
        m.setFilterContrast(2, 0.1f);
        m.setFilterSaturation(1, 0.3f);
        m.reset();
        assertAsConfigured(m);

        // A word mask allows transforms, has two regions and a null border for region 0, and its
        // mask bitmap is 256 px wide.
        Mask widget = new Mask("masks/word/mask_word_love");
        assertTrue(widget.allowTransform());
        assertEquals(2, widget.getCount());
        assertNull(widget.getBorders()[0]); // a widget's regions are the shape and the rest
        assertEquals(256, widget.getMask().getWidth());
    }
}
