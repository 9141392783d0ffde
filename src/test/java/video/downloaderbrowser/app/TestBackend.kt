/*
 * Starts a local backend process once per test JVM, reads the address it prints, stores that
 * address as the app's host setting, and pumps the Robolectric main looper while background work
 * answers. The address is computed lazily, so the first read of url or the first call to use()
 * pays the startup cost.
 */
package video.downloaderbrowser.app

import android.os.Looper
import me.dt.libbase.mmkv.MmkvHelper
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in (stubs/server/BackendStub.java), started once per test JVM as the README
 * starts it, and the app's host setting (KEY_HOST) pointed at it.
 */
object TestBackend {
    val url: String by lazy {
        val process = ProcessBuilder("java", "stubs/server/BackendStub.java", "0").redirectErrorStream(true).start()
        // Kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        var line = reader.readLine()
        // Skips any output printed before the ready line; stderr is merged into this stream, so
        // those messages pass here too. If the stream ends first, line is null and the check below
        // throws IllegalStateException.
        while (line != null && !line.startsWith("BackendStub listening on ")) line = reader.readLine()
        checkNotNull(line) { "the backend stub did not start" }
        // Keeps draining the rest of the output on a daemon thread, so the child never blocks on a
        // full pipe and this thread never holds the JVM open.
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        // Keeps only the text up to the first space after the prefix, so any trailing words on the
        // ready line are dropped.
        line.removePrefix("BackendStub listening on ").substringBefore(" ")
    }

    /** Points the app at the stub; call before the app's first backend request. */
    fun use() {
        // Reading url here starts the process on the first call; later calls reuse the same
        // address.
        MmkvHelper.getInstance().put("KEY_HOST", url)
    }

    /** Runs the main looper until [done] holds (or 10 s pass), letting network threads answer. */
    fun idleUntil(done: () -> Boolean = { false }, millis: Long = 10_000) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Drains the main looper before each check, so callbacks posted by network threads
            // run; with the default condition the loop runs for the whole timeout.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }
}
