/*
 * Exercises Router's task and page dispatch. A pool given to injectPool maps a name in the URI
 * path to a task class or an activity. start and openPageByUri then run or open it only when the
 * URI's host matches that kind and the name is registered. Query parameters reach a task as
 * inParams and a page as string intent extras.
 */
package me.vd.android.lib_router

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import me.vd.android.lib_router.page.PagePool
import me.vd.android.lib_router.task.BaseTask
import me.vd.android.lib_router.task.TaskParam
import me.vd.android.lib_router.task.TaskPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouterTest {
    class RecordTask(params: TaskParam) : BaseTask(params) {
        override fun execute() {
            // Stores the msg parameter in the companion field, which is how the test observes that
            // the task ran.
            ran = params.inParams.getString("msg")
        }
    }

    class TargetActivity : Activity()

    companion object {
        /**
         * Shared by all tests, so each test resets it to null before starting tasks.
         */
        var ran: String? = null
    }

    @Test
    fun taskUrlRunsTheRegisteredTaskWithItsParams() {
        Router.task().injectPool(object : TaskPool() {
            override fun registerTasks() = registerTask("TASK_RECORD", RecordTask::class.java)
        })
        ran = null
        // Neither an unregistered name nor a registered task name under the page host runs
        // anything, so ran stays null.
        Router.task().start("VDMaster://task.me/TASK_UNKNOWN?msg=no")
        Router.task().start("VDMaster://page.me/TASK_RECORD?msg=no")
        assertNull(ran)
        Router.task().start("VDMaster://task.me/TASK_RECORD?msg=hello")
        assertEquals("hello", ran)
    }

    @Test
    fun pageUrlOpensTheRegisteredActivityFromTheTopActivity() {
        Router.page().injectPool(object : PagePool() {
            override fun registerPages() = registerPage("PAGE_TARGET", TargetActivity::class.java)
        }, RuntimeEnvironment.getApplication())
        val top = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With the pool injected together with the application, getTopActivity returns the
        // activity most recently set up, and pages are started from it.
        assertEquals(top, Router.getTopActivity())

        Router.page().openPageByUri("VDMaster://page.me/PAGE_MISSING?a=1")
        // An unregistered page name starts no activity.
        assertNull(shadowOf(top).nextStartedActivity)

        Router.page().openPageByUri("VDMaster://page.me/PAGE_TARGET?age=26")
        // The page is opened for result from the top activity with request code 0. Its class comes
        // from the registration, and age is passed as the string "26".
        val started = shadowOf(top).nextStartedActivityForResult
        assertEquals(TargetActivity::class.java.name, started.intent.component!!.className)
        assertEquals("26", started.intent.getStringExtra("age"))
        assertEquals(0, started.requestCode)
    }

    @Test
    fun encodedCharactersStayInsideTheirValue() {
        Router.task().injectPool(object : TaskPool() {
            override fun registerTasks() = registerTask("TASK_RECORD", RecordTask::class.java)
        })
        ran = null
        // Query values are percent-decoded only after splitting on & and =, so %26, %3D and %25
        // come back as &, = and % inside msg.
        Router.task().start("VDMaster://task.me/TASK_RECORD?msg=rock%26roll%3D100%25")
        assertEquals("rock&roll=100%", ran)
    }
}
