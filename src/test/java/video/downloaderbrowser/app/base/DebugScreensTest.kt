/*
 * Checks two debug screens. The host screen fills its input from preset entries and writes the
 * input to the KEY_HOST setting on confirm; the test screen shows values it reads from storage.
 */
package video.downloaderbrowser.app.base

import android.widget.EditText
import android.widget.TextView
import me.dt.libbase.mmkv.MmkvHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import video.downloaderbrowser.app.R

@RunWith(RobolectricTestRunner::class)
class DebugScreensTest {

    @Test
    fun hostScreenSavesAPresetOrTypedHost() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val input = host.findViewById<EditText>(R.id.etInputHost)
        assertEquals("https://cdn.example/vu/", input.text.toString()) // the default every backend client uses
        // Tapping a preset only replaces the input text; nothing is saved until confirm is tapped.
        host.findViewById<TextView>(R.id.tvHost3).performClick()
        assertEquals("http://127.0.0.1:8080/vu/", input.text.toString())
        host.findViewById<TextView>(R.id.tvConfirm).performClick()
        assertEquals("http://127.0.0.1:8080/vu/", MmkvHelper.getInstance().getString("KEY_HOST", ""))

        // A typed value also saves on confirm and overwrites the preset stored above, which shows
        // confirm reads the field at click time.
        input.setText("https://backend.example/vu/")
        host.findViewById<TextView>(R.id.tvConfirm).performClick()
        assertEquals("https://backend.example/vu/", MmkvHelper.getInstance().getString("KEY_HOST", ""))
    }

    @Test
    fun testScreenShowsTheStoredCounts() {
        // Values are stored before the screen is built, because it reads them during setup;
        // tvInfo1 shows the open count and tvInfo3 the rate flag, both as text.
        MmkvHelper.getInstance().put("KEY_OPEN_TIME", 7)
        MmkvHelper.getInstance().put("KEY_HAS_RATE_US", true)
        val screen = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        assertEquals("7", screen.findViewById<TextView>(R.id.tvInfo1).text.toString())
        assertEquals("true", screen.findViewById<TextView>(R.id.tvInfo3).text.toString())
    }
}
