/*
 * Walks the app's chain of screens: each activity is built from the intent the one before it
 * started, left to settle, drawn to a PNG, and the next started intent taken. It stops when a
 * screen starts nothing, after ten screens, or when the named class cannot be loaded.
 */
package video.downloaderbrowser.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): launches the app from the launcher activity its manifest names, follows each
 * activity it starts, prints its class name and saves a PNG of its screen to target/screens/.
 * Not part of the test suite: run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The storage permission is granted and the backend is the stand-in (README).
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestBackend.use()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // The path is relative to the working directory, and mkdirs does nothing if the folder
        // exists.
        val screens = File("target/screens").apply { mkdirs() }
        var count = 0
        // count++ compares the value before the increment, so at most ten activities are built
        // even if each screen starts another.
        while (intent != null && count++ < 10) {
            val name = intent.component!!.className
            val activityClass = try {
                Class.forName(name).asSubclass(Activity::class.java)
            } catch (e: ClassNotFoundException) {
                println("$name is not built yet: the app can't start further (README: what is not built yet)")
                return
            }
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            // Five seconds of looper time run delayed tasks due in that window before the screen
            // is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            TestBackend.idleUntil(millis = 3_000)
            println(name)
            val view = activity.window.decorView
            // A view that was never laid out reports a size of 0, which createBitmap rejects, so
            // each side is at least 1.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            // NATIVE graphics mode makes this draw produce real pixels.
            view.draw(Canvas(bitmap))
            File(screens, activityClass.simpleName + ".png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // nextStartedActivity is null when the screen started nothing, which ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
    }
}
