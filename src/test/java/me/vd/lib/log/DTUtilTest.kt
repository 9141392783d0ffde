/*
 * Checks what DTUtil writes to the log under the GLog tag, read back through Robolectric's
 * ShadowLog after clearing it.
 */
package me.vd.lib.log

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DTUtilTest {
    @Test
    fun anEventBecomesOneLogLineWithItsParamsAndTheBaseData() {
        ShadowLog.clear()
        DTUtil().logEvent("click_download", mapOf("site" to "example"))
        // Exactly one line starts with the event name, and it must carry the params as JSON plus
        // baseDT and date.
        val line = ShadowLog.getLogsForTag("GLog").map { it.msg }.single { it.startsWith("DTUtilLog: click_download") }
        assertTrue(line, line.contains("\"site\":\"example\"") && line.contains("baseDT") && line.contains("date"))
    }

    @Test
    fun adEventsAreNotLogged() {
        ShadowLog.clear()
        // Ad events leave no log line that names the event.
        DTUtil().onADEvent("ad_show", "banner", "none")
        assertTrue(ShadowLog.getLogsForTag("GLog").none { it.msg.contains("ad_show") })
    }
}
