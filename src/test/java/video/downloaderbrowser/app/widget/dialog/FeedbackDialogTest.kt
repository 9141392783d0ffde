/*
 * Exercises FeedbackDialog over a SettingActivity. It checks that the page URL is sent as feedback
 * and a SuggestWebsiteDialog follows, the refusal text for a YouTube URL, a single error callback
 * when the backend cannot be reached, closing across a recreate, and which guide a page URL
 * selects. setUp installs the AppConfigVO whose page lists decide that guide, before any dialog is
 * shown.
 */
package video.downloaderbrowser.app.widget.dialog

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import me.vd.lib.browser.base.BrowserBaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import video.downloaderbrowser.app.Backend
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.businessmodule.feedback.AdConfig
import video.downloaderbrowser.app.model.home.HomeWebsiteModel
import video.downloaderbrowser.app.model.vo.AppConfigVO
import video.downloaderbrowser.app.setting.SettingActivity
import video.downloaderbrowser.app.waitUntil

@RunWith(RobolectricTestRunner::class)
class FeedbackDialogTest {
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        Backend.use()
        // Set before the activity is built; pageRulesPickTheGuide relies on the ted.com entry as a
        // list page rule and the vimeo.com entry as an exact search page rule.
        VDApplication.appConfig = AppConfigVO().apply {
            listRecommendApp = listOf(HomeWebsiteModel(name = "Vimeo", url = "https://vimeo.com"))
            downloadConfig.list_video_pages = listOf("www.ted.com/talks")
            downloadConfig.search_video_pages_exact = listOf("https://vimeo.com/search")
        }
        activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    }

    private fun show(url: String): View {
        val dialog = FeedbackDialog(url, activity)
        dialog.callback = AdConfig.Companion.FeedbackCallback(Ref.ObjectRef<AppCompatActivity>().apply { element = activity }, activity)
        dialog.show(activity.supportFragmentManager, "feedback")
        // A DialogFragment's show only queues a transaction, so the looper is idled to create the
        // dialog before its window is read; dialog!! fails otherwise.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog.dialog!!.window!!.decorView
    }

    @After
    fun tearDown() = Backend.release()

    @Test
    fun sendsThePageUrlThenOffersSuggestedSites() {
        // Counts the entries already received, so only feedback sent by this test is checked
        // below.
        val before = Backend.feedback().size
        show("https://example.com/page").findViewById<View>(R.id.btnFeedback).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("suggestWebsiteDialog") != null }

        // single() fails unless exactly one entry arrived after the count, and its content must be
        // the URL given to the dialog.
        assertEquals("https://example.com/page", Backend.feedback().drop(before).single().get("content").asString)
        val suggest = activity.supportFragmentManager.findFragmentByTag("suggestWebsiteDialog") as SuggestWebsiteDialog
        shadowOf(Looper.getMainLooper()).idle()
        val content = suggest.dialog!!.window!!.decorView
        assertEquals(activity.getString(R.string.feedback_send_thanks), content.findViewById<TextView>(R.id.tvDialogTitle).text.toString())
    }

    @Test
    fun youtubeDownloadIsRefusedWithAReadableExplanation() {
        // The helper should return false for this URL and add the suggest dialog under the same
        // tag the feedback flow uses.
        assertFalse(BrowserBaseHelper.handleFilterDownloadUrl(activity, "https://www.youtube.com/watch?v=abc"))
        shadowOf(Looper.getMainLooper()).idle()
        val content = (activity.supportFragmentManager.findFragmentByTag("suggestWebsiteDialog") as SuggestWebsiteDialog).dialog!!.window!!.decorView
        assertEquals("YouTube videos cannot be downloaded", content.findViewById<TextView>(R.id.tvDialogTitle).text.toString())
        assertEquals("Downloading from YouTube is not supported.", content.findViewById<TextView>(R.id.tvDialogContent).text.toString())
    }

    @Test
    fun unreachableBackendReportsTheErrorOnce() {
        // Port 1 on the loopback address, where the test expects no server to answer.
        Backend.use("http://127.0.0.1:1/vu/")
        val errors = ArrayList<String>()
        val dialog = FeedbackDialog("https://example.com/page", activity)
        dialog.callback = object : FeedbackDialog.FeedbackCallback {
            override fun onSuccess() {}
            override fun onError(msg: String) { errors.add(msg) }
        }
        dialog.show(activity.supportFragmentManager, "feedback")
        shadowOf(Looper.getMainLooper()).idle()
        dialog.dialog!!.window!!.decorView.findViewById<View>(R.id.btnFeedback).performClick()
        waitUntil { errors.isNotEmpty() }
        // After the first error, a short sleep and another idle give any later second report time
        // to reach the main thread, so a duplicate would be counted.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, errors.size)
    }

    @Test
    fun aDialogShownAtARotationClosesInTheNewScreen() {
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()
        FeedbackDialog("https://example.com/page", controller.get()).show(controller.get().supportFragmentManager, "feedback")
        shadowOf(Looper.getMainLooper()).idle()
        // Recreating destroys the activity and builds a new one that restores saved fragments, so
        // this checks that no "feedback" fragment comes back.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("feedback"))
    }

    @Test
    fun pageRulesPickTheGuide() {
        assertNotNull(show("https://example.com/page").findViewById(R.id.ivDialogClose))
        val list = show("https://www.ted.com/talks/x")
        assertNull(list.findViewById(R.id.ivDialogClose))
        assertEquals(activity.getString(R.string.download_video_list_guide_1), list.findViewById<TextView>(R.id.tv_guide_1).text.toString())
        assertEquals(activity.getString(R.string.download_video_search_guide_1),
            show("https://vimeo.com/search").findViewById<TextView>(R.id.tv_guide_1).text.toString())
    }
}
