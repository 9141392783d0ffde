/*
 * Checks the exact strings returned by FileSizeUtil's size formatters and TimeFormatUtils'
 * duration, timestamp and date helpers.
 */
package me.vd.lib.vdutils.utils

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTextTest {

    @Test
    fun fileSizeTexts() {
        assertEquals("0.00M", FileSizeUtil.formatFileSizeForM(0))
        // 1572864 bytes is 1.5 × 1048576, shown with two decimals.
        assertEquals("1.50M", FileSizeUtil.formatFileSizeForM(1572864))
        assertEquals("0.0M", FileSizeUtil.formatFileSizeForMOneLeft(0))
        // 12897485 / 1048576 is about 12.30, shown with one decimal.
        assertEquals("12.3M", FileSizeUtil.formatFileSizeForMOneLeft(12897485))
        assertEquals("0 B", FileSizeUtil.formatFileSizeForN(0))
        // 1258291 / 1048576 is about 1.2, with a space before the unit.
        assertEquals("1.2 MB", FileSizeUtil.formatFileSizeForN(1258291))
        assertEquals("0B", FileSizeUtil.formatFileSize(0))
        // 1536 is 1.5 × 1024 and 2147483648 is 2 × 1024³, so each unit steps up by 1024.
        assertEquals("1.50KB", FileSizeUtil.formatFileSize(1536))
        assertEquals("2.00GB", FileSizeUtil.formatFileSize(2147483648L))
    }

    @Test
    fun timeTexts() {
        assertEquals("00:00:00", TimeFormatUtils.getMediaDurationHHMMSS(0L))
        // 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s.
        assertEquals("01:02:05", TimeFormatUtils.getMediaDurationHHMMSS(3725000))
        // MediaStore seconds become milliseconds; milliseconds and 0 stay.
        assertEquals(1700000000000L, TimeFormatUtils.correctTime(1700000000L))
        assertEquals(1700000000000L, TimeFormatUtils.correctTime(1700000000000L))
        assertEquals(0L, TimeFormatUtils.correctTime(0))
        val zone = TimeZone.getDefault()
        // The default time zone is forced to UTC for the date check and restored in finally, so
        // other tests keep the JVM's zone.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            assertEquals("1114221320", TimeFormatUtils.getTimeFormatMMDDHHMMSS(1700000000000L))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
