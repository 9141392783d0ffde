/*
 * Tests three dialogs hosted by SettingActivity. RateDialog is driven through rate(), which taps a
 * star by position and submits. Four or more stars open the store listing and store
 * KEY_HAS_RATE_US in MMKV, while fewer stars only thank the user. The share menu item wraps the
 * configured share text in a chooser. DiversionDialog shows its offer text, and its button
 * dismisses it without starting anything.
 */
package video.downloaderbrowser.app.widget.dialog

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import me.dt.libbase.mmkv.MmkvHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import video.downloaderbrowser.app.Backend
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.model.vo.ShareVO
import video.downloaderbrowser.app.model.vo.TextConfigVO
import video.downloaderbrowser.app.setting.SettingActivity
import video.downloaderbrowser.app.widget.ScoreStarView
import video.downloaderbrowser.app.widget.popup.HomeMenuPopup

@RunWith(RobolectricTestRunner::class)
class RateShareDiversionTest {
    /**
     * The activity is built when the test object is created. JUnit creates one object per test, so
     * each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    private fun rate(stars: Int) {
        val dialog = RateDialog()
        dialog.show(activity.supportFragmentManager, "rate")
        shadowOf(Looper.getMainLooper()).idle()
        val view = dialog.dialog!!.window!!.decorView
        val submit = view.findViewById<TextView>(R.id.tvSubmit)
        // Submit stays disabled until a star has been picked.
        assertFalse(submit.isEnabled)
        val starView = view.findViewById<ScoreStarView>(R.id.scoreStarView)
        // Each star takes a fifth of the view's width, and the touch lands in the middle of the
        // chosen one. For 4 stars, x is width × 3.5 / 5, which is 70% of the width. Only an
        // ACTION_UP at y = 1 is sent.
        starView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, starView.width * (stars - 0.5f) / 5, 1f, 0))
        assertTrue(submit.isEnabled)
        submit.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() = Backend.release()

    @Test
    fun fourStarsOrMoreOpenTheStoreFewerThankTheUser() {
        rate(4)
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(MmkvHelper.getInstance().getBoolean("KEY_HAS_RATE_US", false))
        // The same activity is reused, and the store intent was already taken, so a null here
        // means the 3-star rating started nothing.
        rate(3)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.tip_thanks_for_your_feedback), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsTheConfiguredText() {
        VDApplication.setTextConfig(TextConfigVO(ShareVO("Get the downloader")))
        HomeMenuPopup(activity).contentView.findViewById<View>(R.id.vgShareUs).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The send intent sits inside the chooser as EXTRA_INTENT, and its text comes from the
        // share entry of the text config set above.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Get the downloader", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun diversionShowsTheOfferAndOpensNoAd() {
        val dialog = DiversionDialog()
        dialog.show(activity.supportFragmentManager, "diversion")
        shadowOf(Looper.getMainLooper()).idle()
        val view = dialog.dialog!!.window!!.decorView
        // The resource holds HTML, so the expected text is parsed and reduced to plain text, just
        // as the dialog displays it.
        val offer = android.text.Html.fromHtml(activity.getString(R.string.diversion_dialog_content_item_3)).toString()
        assertEquals(offer, view.findViewById<TextView>(R.id.tv1).text.toString())
        view.findViewById<View>(R.id.btn_get).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        // The button dismisses the dialog without starting any activity.
        assertFalse(dialog.isAdded)
    }
}
