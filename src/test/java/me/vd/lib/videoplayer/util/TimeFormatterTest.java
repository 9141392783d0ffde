/*
 * Checks TimeFormatter's time strings and clamping, and a ProgressState level that moves by a
 * fraction of its range.
 */
package me.vd.lib.videoplayer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import me.vd.lib.videoplayer.main.callback.model.ProgressState;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndHours() {
        // Negative input gives 00:00, 59999 ms truncates to 59 s instead of rounding, and hours
        // appear only from one hour on, so 3725000 ms is 01:02:05.
        assertEquals("00:00", TimeFormatter.INSTANCE.format(-5));
        assertEquals("00:59", TimeFormatter.INSTANCE.format(59999));
        assertEquals("59:59", TimeFormatter.INSTANCE.format(3599000));
        assertEquals("01:02:05", TimeFormatter.INSTANCE.format(3725000));
    }

    @Test
    public void clampsPositionsAndLevels() {
        // Positions are kept between 0 and the given maximum.
        assertEquals(100L, TimeFormatter.INSTANCE.clampPosition(150L, 100L));
        assertEquals(0L, TimeFormatter.INSTANCE.clampPosition(-1L, 100L));
        assertEquals(40L, TimeFormatter.INSTANCE.clampPosition(40L, 100L));

        // a level moves by the fraction of its range and stays within it
        ProgressState volume = new ProgressState(0f, 1f, 0.3f);
        // From 0.3 on a 0 to 1 range, a fraction of 0.2 gives 0.5 and 50 percent; a fraction of 2
        // would reach 2.3 but stops at 1.
        volume.setFraction(0.2f);
        assertEquals(0.5f, volume.getProgress(), 0.0001f);
        assertEquals(50, volume.getPercent());
        volume.setFraction(2f);
        assertEquals(1f, volume.getProgress(), 0.0001f);
        assertEquals(100, volume.getPercent());
    }
}
