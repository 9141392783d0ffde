/*
 * Robolectric tests of the private folder PIN screens, run against Backend and the PIN stored in
 * MMKV. folder seeds both a server record for FileTest.USER and the local key_private_folder_pwd,
 * and start builds a screen directly. type, shown, started and enter fill fields, read visibility,
 * pop the next started activity and type into the PIN layout. Each test checks both sides: what
 * Backend recorded and what the screen showed, finished or started next.
 */
package me.vd.lib.file.manager

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.file.manager.ui.activity.CreatePrivateFolderActivity
import me.vd.lib.file.manager.ui.activity.InputPinCodeActivity
import me.vd.lib.file.manager.ui.activity.ModifyPrivateFolderActivity
import me.vd.lib.file.manager.ui.activity.NewPrivateFolderActivity
import me.vd.lib.file.manager.ui.activity.RecoverPrivateFolderActivity
import me.vd.lib.file.manager.widget.typeyourpin.TypeYourPinLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Creating, unlocking, changing and recovering the private folder's PIN. */
@RunWith(RobolectricTestRunner::class)
class PinTest {

    @Before
    fun setUp() = FileTest.setUp()

    /**
     * The screen is built without an intent, so it runs with its defaults.
     */
    private fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Seeds the same PIN on the server and locally, so unlock and change checks agree with each
     * other.
     */
    private fun folder(pin: String, email: String) {
        Backend.folders[FileTest.USER] = mutableMapOf("userId" to FileTest.USER, "password" to pin, "email" to email)
        MmkvHelper.getInstance().put("key_private_folder_pwd", pin)
    }

    /**
     * Pops the next started activity and returns its class name, or null when nothing was started.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun folderIconCreatesTheFolderOrAsksForThePin() {
        val demo = FileTest.startDemo()
        // Where the icon leads depends on the server's info for user 0: no record opens folder
        // creation, and a record opens the PIN screen.
        val icon = FileTest.fileList(demo).requireView().findViewById<View>(R.id.iv_private_folder)
        FileTest.click(icon)
        FileTest.waitUntil { shadowOf(demo).peekNextStartedActivity() != null }
        assertEquals(CreatePrivateFolderActivity::class.java.name, started(demo))
        Backend.folders[0] = mutableMapOf("password" to "1357", "email" to "me@mail.example") // the demo's user
        FileTest.click(icon)
        FileTest.waitUntil { shadowOf(demo).peekNextStartedActivity() != null }
        assertEquals(InputPinCodeActivity::class.java.name, started(demo))
    }

    @Test
    fun createWithPinAndEmail() {
        val activity = start(CreatePrivateFolderActivity::class.java)
        activity.type(R.id.et_password, "1234")
        // A confirmation of 1243 against 1234 must show the error before any request is sent, so
        // Backend.requests stays empty.
        activity.type(R.id.et_password_again, "1243")
        activity.type(R.id.et_email, "me@mail.example")
        activity.type(R.id.et_email_again, "me@mail.example")
        FileTest.click(activity.findViewById(R.id.btn_create))
        FileTest.waitUntil { activity.shown(R.id.tv_password_again_error) }
        assertTrue(Backend.requests.isEmpty())

        activity.type(R.id.et_password_again, "1234")
        FileTest.click(activity.findViewById(R.id.btn_create))
        // A successful create finishes the screen, opens NewPrivateFolderActivity, and stores the
        // PIN both on Backend and under key_private_folder_pwd.
        FileTest.waitUntil { activity.isFinishing }
        assertEquals(NewPrivateFolderActivity::class.java.name, started(activity))
        assertEquals("1234", Backend.folders[FileTest.USER]!!["password"])
        assertEquals("me@mail.example", Backend.folders[FileTest.USER]!!["email"])
        assertEquals("1234", MmkvHelper.getInstance().getString("key_private_folder_pwd", ""))
    }

    /**
     * Clears the PIN layout's first child EditText and appends the digits one at a time, as typing
     * would. It then waits until either error shows or the screen is finishing.
     */
    private fun InputPinCodeActivity.enter(pin: String) {
        val pinLayout = findViewById<TypeYourPinLayout>(R.id.inputEditView)
        val input = pinLayout.getChildAt(0) as EditText
        input.setText("")
        pin.forEach { input.append(it.toString()) }
        FileTest.waitUntil { shown(R.id.tv_password_error) || shown(R.id.tv_password_error_too_much_time) || isFinishing }
    }

    @Test
    fun unlockWithTheRightPinOnly() {
        folder("1357", "me@mail.example")
        val activity = start(InputPinCodeActivity::class.java)
        activity.enter("0000")
        assertTrue(activity.shown(R.id.tv_password_error))
        activity.enter("1357")
        assertTrue(activity.isFinishing)
        assertEquals(NewPrivateFolderActivity::class.java.name, started(activity))
    }

    @Test
    fun replacingAFullPinKeepsTheScreen() {
        folder("1357", "me@mail.example")
        val activity = start(InputPinCodeActivity::class.java)
        activity.enter("0000")
        assertTrue(activity.shown(R.id.tv_password_error))
        val input = activity.findViewById<TypeYourPinLayout>(R.id.inputEditView).getChildAt(0) as EditText
        input.setText("1234") // same length as the full PIN: the keyboard replacing the text
        assertEquals("1234", input.text.toString())
        // Replacing the whole text clears the earlier error and does not finish the screen.
        assertFalse(activity.shown(R.id.tv_password_error))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun sixthWrongPinLocksInputForAMinute() {
        folder("1357", "me@mail.example")
        val activity = start(InputPinCodeActivity::class.java)
        // Each error is hidden by hand after a wrong try, so the next enter has to wait for it to
        // show again. After five wrong tries the lock message is still hidden.
        repeat(5) { activity.enter("0000"); activity.findViewById<TextView>(R.id.tv_password_error).visibility = View.GONE }
        assertFalse(activity.shown(R.id.tv_password_error_too_much_time))
        activity.enter("0000")
        activity.enter("1357")
        // The sixth wrong PIN locks input, so even the right PIN that follows is refused and the
        // screen stays open. The lock end time is stored in MMKV between now and one minute ahead.
        assertTrue(activity.shown(R.id.tv_password_error_too_much_time))
        assertFalse(activity.isFinishing)
        val end = MmkvHelper.getInstance().getLong("key_private_folder_pwd_error_end_time")
        assertTrue(end - System.currentTimeMillis() in 1..60_000)
    }

    @Test
    fun changePinChecksTheOldOne() {
        folder("1357", "me@mail.example")
        val activity = start(ModifyPrivateFolderActivity::class.java)
        // A wrong current PIN shows its error and leaves the server password unchanged.
        activity.type(R.id.et_current_password, "0000")
        activity.type(R.id.et_password, "2468")
        activity.type(R.id.et_password_again, "2468")
        FileTest.click(activity.findViewById(R.id.btn_confirm))
        FileTest.waitUntil { activity.shown(R.id.ll_current_password_error) }
        assertEquals("1357", Backend.folders[FileTest.USER]!!["password"])

        activity.type(R.id.et_current_password, "1357")
        FileTest.click(activity.findViewById(R.id.btn_confirm))
        // With the right current PIN, the new one reaches Backend and then the local key; a dialog
        // follows, and its positive button finishes the screen.
        FileTest.waitUntil { Backend.folders[FileTest.USER]!!["password"] == "2468" }
        FileTest.waitUntil { MmkvHelper.getInstance().getString("key_private_folder_pwd", "") == "2468" }
        FileTest.positive()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recoverByEmail() {
        folder("1357", "me@mail.example")
        // The local PIN is emptied so the test can see recovery write it back.
        MmkvHelper.getInstance().put("key_private_folder_pwd", "")
        val activity = start(RecoverPrivateFolderActivity::class.java)
        activity.type(R.id.et_email, "other@mail.example")
        FileTest.click(activity.findViewById(R.id.btn_recover))
        // An email that does not match gets Backend's -5 answer, shown as the email-not-set text.
        FileTest.waitUntil { activity.shown(R.id.tv_email_error) }
        assertEquals(activity.getString(R.string.private_folder_error_email_not_set), activity.findViewById<TextView>(R.id.tv_email_error).text)

        activity.type(R.id.et_email, "me@mail.example")
        FileTest.click(activity.findViewById(R.id.btn_recover))
        // The right email returns the PIN from Backend, which is then stored locally; the
        // following dialog closes the screen.
        FileTest.waitUntil { MmkvHelper.getInstance().getString("key_private_folder_pwd", "") == "1357" }
        FileTest.positive()
        assertTrue(activity.isFinishing)

        // A second recovery within a minute hits Backend's -6 limit and shows as a toast.
        val again = start(RecoverPrivateFolderActivity::class.java)
        again.type(R.id.et_email, "me@mail.example")
        FileTest.click(again.findViewById(R.id.btn_recover))
        FileTest.waitUntil { ShadowToast.getTextOfLatestToast() == again.getString(R.string.private_folder_error_operate_too_frequent) }
    }

    @Test
    fun pinIsAskedAgainWhenTheAppIsLeftAfterTheFolderWasRotated() {
        val opener = Robolectric.buildActivity(Activity::class.java).setup() // stands for the PIN screen that opens the folder
        val folder = Robolectric.buildActivity(NewPrivateFolderActivity::class.java).setup()
        opener.pause().stop()
        folder.recreate()          // rotation: no PIN for that
        // Rotating the folder screen starts nothing.
        assertEquals(null, started(folder.get()))
        folder.pause().stop()      // the app is left
        folder.restart()           // and opened again
        // Only leaving the app and coming back makes the folder screen start the PIN screen again.
        assertEquals(InputPinCodeActivity::class.java.name, started(folder.get()))
    }
}
