package com.melnetor.filtercollage.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The double-tap guard on the editor's buttons, and its 400 ms window. */
@RunWith(RobolectricTestRunner.class)
public class DMOnClickListenerTest {
    private static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /** Waits until more than 400 ms have passed since t. */
    private static void after(long t) throws InterruptedException {
        while (now() - t <= 400) Thread.sleep(5);
    }

    /** Waits for the next millisecond: taps in the same one are not repeats. */
    private static void tick() throws InterruptedException {
        long t = now();
        while (now() == t) Thread.sleep(1);
    }

    @Test
    public void secondTapWithinTheWindowIsDropped() throws Exception {
        int[] runs = {0};
        View button = new View(RuntimeEnvironment.getApplication());
        button.setOnClickListener(new DMOnClickListener(button.getContext()) {
            @Override
            public void onSingleClick(View v) {
                runs[0]++;
                throw new IllegalStateException("swallowed by the listener");
            }
        });
        after(now()); // a tap of an earlier test may still be in the window
        button.performClick();
        tick();
        button.performClick();
        assertEquals(1, runs[0]);
        after(now());
        button.performClick();
        assertEquals(2, runs[0]);
    }

    @Test
    public void repeatIsAGapOfOneTo399Ms() throws Exception {
        RepeatTimeUtils r = RepeatTimeUtils.getInstance();
        while (true) { // two calls in the same millisecond: no gap, no repeat
            long t = now();
            r.isRepeatTooShort();
            boolean second = r.isRepeatTooShort();
            if (now() == t) {
                assertFalse(second);
                break;
            }
        }
        tick();
        assertTrue(r.isRepeatTooShort());
        after(now());
        assertFalse(r.isRepeatTooShort());
    }
}
