/*
 * Checks the feedback form: with an email and text entered, the menu icon sends them to the
 * backend, where the email arrives encrypted and base64 encoded while the text stays plain, and
 * the success view appears. Invalid input is rejected in order, email format first, then empty
 * text, then a recent send recorded under KEY_FEEDBACK_TIME, each with its own dialog title and
 * nothing sent.
 */
package video.downloaderbrowser.app.setting.feedback

import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import me.dt.libbase.util.sp.SpUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import video.downloaderbrowser.app.Backend
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.waitUntil

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.use()
        // A last-send time of 0 clears the cooldown, so the first valid send in each test is
        // allowed.
        SpUtils.put(app, "vd_sp", "KEY_FEEDBACK_TIME", 0L)
    }

    /**
     * Builds a fresh form, fills both fields and taps the send icon; the caller checks the
     * outcome.
     */
    private fun send(email: String, content: String): FeedbackActivity {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_email).setText(email)
        activity.findViewById<EditText>(R.id.et_content).setText(content)
        activity.findViewById<ImageView>(R.id.iv_menu).performClick()
        return activity
    }

    /**
     * Reads the title of the newest AlertDialog, which each rejection shows.
     */
    private fun alertTitle(): String? =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    @After
    fun tearDown() = Backend.release()

    @Test
    fun sendsEncryptedEmailAndTextToTheBackend() {
        // The count is taken first because the backend's feedback list may already hold entries
        // from earlier tests; drop(before) then isolates this send.
        val before = Backend.feedback().size
        val activity = send("user@mail.example", "Downloads stop at 99%")
        waitUntil { activity.findViewById<View>(R.id.inc_success).visibility == View.VISIBLE }

        val sent = Backend.feedback().drop(before).single()
        assertEquals("Downloads stop at 99%", sent.get("content").asString)
        val email = sent.get("email").asString
        assertNotEquals("user@mail.example", email)
        assertEquals(128, Base64.decode(email, Base64.DEFAULT).size) // one RSA-1024 block
        // After success the send icon is hidden and a nonzero send time is stored.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.iv_menu).visibility)
        assertNotEquals(0L, SpUtils.get(app, "vd_sp", "KEY_FEEDBACK_TIME", 0L))
    }

    @Test
    fun checksEmailThenTextThenCooldownBeforeSending() {
        val before = Backend.feedback().size
        send("not-an-email", "text")
        assertEquals(app.getString(R.string.feedback_error_email_format_title), alertTitle())
        // Spaces alone count as empty text and hit the content error.
        send("user@mail.example", "   ")
        assertEquals(app.getString(R.string.feedback_error_content_null_title), alertTitle())
        // A send one minute ago still falls inside the cooldown, so the third check fires.
        SpUtils.put(app, "vd_sp", "KEY_FEEDBACK_TIME", System.currentTimeMillis() - 60_000)
        send("user@mail.example", "again")
        assertEquals(app.getString(R.string.feedback_error_time_limit_title), alertTitle())
        // The short sleep gives any stray request time to reach the backend before the count is
        // compared.
        Thread.sleep(200)
        assertEquals(before, Backend.feedback().size)
    }
}
