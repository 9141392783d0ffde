/*
 * Checks the language screen: with a different language saved, it lists English unchecked, and
 * picking it then tapping the title menu saves "en", switches the activity's locale to English,
 * relaunches SplashActivity and finishes the screen.
 */
package video.downloaderbrowser.app.language

import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.dt.libbase.util.sp.SpUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.base.SplashActivity
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LanguagesActivityTest {

    @Test
    fun choosingALanguageSavesItAndRelaunchesWithItsLocale() {
        val app = RuntimeEnvironment.getApplication()
        SpUtils.put(app, "vd_sp", "KEY_LANGUAGE_SELECTED", "zh-rCN")
        val activity = Robolectric.buildActivity(LanguagesActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_language)
        // The RecyclerView has no window size in the test, so it is measured and laid out directly
        // before its rows exist as children.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.childCount)
        val row = list.getChildAt(0)
        assertEquals("English", row.findViewById<TextView>(R.id.tv_language).text.toString())
        // The row is unchecked because the saved choice is a different language.
        assertEquals(false, row.findViewById<CheckBox>(R.id.cb).isChecked)

        row.performClick()
        activity.findViewById<TextView>(R.id.btn_title_menu).performClick()

        assertEquals("en", SpUtils.get(app, "vd_sp", "KEY_LANGUAGE_SELECTED", ""))
        assertEquals(Locale.ENGLISH.language, activity.resources.configuration.locales[0].language)
        // The relaunch is read from the application's shadow, not the activity's.
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
