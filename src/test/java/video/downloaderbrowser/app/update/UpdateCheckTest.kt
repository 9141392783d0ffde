/*
 * Checks the update dialog that MainActivity shows after a version check against config type "3".
 * A newer curVersionCode shows it, and closing it stores that version under KEY_IGNORE_VERSION so
 * the next check stays silent. A forced version hides the close button and keeps the dialog open
 * on back and action, and the action either runs a router task link or opens the store page for
 * the app's package. Setup dismisses any dialog UpdateDialogHelper still holds from an earlier
 * test.
 */
package video.downloaderbrowser.app.update

import android.Manifest
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import me.dt.libbase.mmkv.MmkvHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import video.downloaderbrowser.app.Backend
import video.downloaderbrowser.app.MainActivity
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VersionCheckCallback
import video.downloaderbrowser.app.waitUntil
import video.downloaderbrowser.app.widget.dialog.UpdateDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.use()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        UpdateDialogHelper.dismissDialog()
    }

    /**
     * Returns null when no fragment is tagged updateDialog, which is how the tests tell that no
     * dialog was shown.
     */
    private fun dialogOf(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("updateDialog") as UpdateDialog?

    private fun open(): Pair<MainActivity, UpdateDialog> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The check answers asynchronously, so this waits until the fragment exists and its dialog
        // is showing.
        waitUntil { dialogOf(main)?.dialog?.isShowing == true }
        return main to dialogOf(main)!!
    }

    /** Runs the version check again on [main] and lets it answer. */
    private fun checkAgain(main: MainActivity) {
        VersionChecker.fetchVersion(VersionCheckCallback(main, main))
        // Pumps the looper 100 times, 10 ms apart, about one second, because no condition marks
        // that the check is done.
        for (i in 0 until 100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @After
    fun tearDown() = Backend.release()

    @Test
    fun newerVersionShowsDialogAndAnIgnoredOneIsNotShownAgain() {
        Backend.setConfig("3", "curVersionCode" to 5, "dialogTitle" to "Version 5")
        val (main, dialog) = open()
        val view = dialog.dialog!!.window!!.decorView
        assertEquals("Version 5", view.findViewById<android.widget.TextView>(R.id.tvDialogTitle).text.toString())

        view.findViewById<View>(R.id.ivDialogClose).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing records the shown version, 5, as ignored.
        assertEquals(5, MmkvHelper.getInstance().getInt("KEY_IGNORE_VERSION"))
        checkAgain(main)
        assertNull(dialogOf(main))

        // With the ignore cleared, a config version of 4 still shows no dialog.
        Backend.setConfig("3", "curVersionCode" to 4)
        MmkvHelper.getInstance().put("KEY_IGNORE_VERSION", 0)
        checkAgain(main)
        assertNull(dialogOf(main))
    }

    @Test
    fun forcedVersionCannotBeDismissed() {
        Backend.setConfig("3", "curVersionCode" to 6, "forceVersionCode" to 6)
        val (_, dialog) = open()
        val view = dialog.dialog!!.window!!.decorView
        assertEquals(View.GONE, view.findViewById<View>(R.id.ivDialogClose).visibility)
        // Neither the back key nor the action click dismisses the forced dialog.
        dialog.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        view.findViewById<View>(R.id.btnDialogAction).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.dialog!!.isShowing)
    }

    @Test
    fun confirmRunsTheRouterTaskOrOpensTheMarket() {
        // The TASK_TOAST task shows its msg parameter as a toast and starts no activity.
        Backend.setConfig("3", "curVersionCode" to 5, "buttonTask" to "VDMaster://task.me/TASK_TOAST?msg=Updating")
        var (main, dialog) = open()
        dialog.dialog!!.window!!.decorView.findViewById<View>(R.id.btnDialogAction).performClick()
        assertEquals("Updating", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        // With an empty buttonTask the action opens the store page instead; the first main screen
        // is finished and a new one opened so the changed config is fetched.
        Backend.setConfig("3", "buttonTask" to "")
        main.finish()
        open().let { main = it.first; dialog = it.second }
        dialog.dialog!!.window!!.decorView.findViewById<View>(R.id.btnDialogAction).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=${app.packageName}", shadowOf(main).nextStartedActivity.dataString)
        // After the store page is opened, the dialog is no longer added.
        assertFalse(dialog.isAdded)
    }
}
