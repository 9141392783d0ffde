/*
 * Configuration is static state: Builder.build copies its values into GLog, and until a path is
 * set every line goes only to the system log. File writes run on one background thread, so lines
 * reach the file in call order without blocking the caller.
 */
package me.vd.lib.log.glog

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The app's logger: every line goes to android.util.Log and, once a Builder has been built, is
 * appended to `<logPath><filePrefix>_<yyyy-MM-dd>.log` on a background thread.
 */
object GLog {
    private const val TAG = "GLog"
    private var logFileDir: String? = null
    private var filePrefix = "log"
    private var debug = false
    private val writer = Executors.newSingleThreadExecutor()

    class Builder {
        private var logPath: String? = null
        private var prefix = "log"
        private var debug = false

        fun logPath(path: String) = apply { logPath = path }
        fun filePrefix(prefix: String) = apply { this.prefix = prefix }
        fun debug(debug: Boolean) = apply { this.debug = debug }

        // Calling build again replaces all three settings; a build without logPath sets logFileDir
        // to null and stops file output.
        fun build() {
            logFileDir = logPath
            filePrefix = prefix
            GLog.debug = debug
        }
    }

    @JvmStatic fun v(msg: String?) = write(Log.VERBOSE, TAG, msg)
    @JvmStatic fun d(msg: String?) = write(Log.DEBUG, TAG, msg)
    @JvmStatic fun i(msg: String?) = write(Log.INFO, TAG, msg)
    @JvmStatic fun w(msg: String?) = write(Log.WARN, TAG, msg)
    @JvmStatic fun e(msg: String?) = write(Log.ERROR, TAG, msg)
    /**
     * A null msg prints as "null", and a null t adds an empty stack trace.
     */
    @JvmStatic fun e(msg: String?, t: Throwable?) = write(Log.ERROR, TAG, msg + "\n" + Log.getStackTraceString(t))
    @JvmStatic fun dTag(tag: String, msg: String?) = write(Log.DEBUG, tag, msg)

    /** Verbose and debug lines reach the file only in debug mode; the system log gets them all. */
    private fun write(priority: Int, tag: String, msg: String?) {
        val text = msg ?: "null"
        Log.println(priority, tag, text)
        val dir = logFileDir ?: return
        if (priority < Log.INFO && !debug) return
        // The time is taken here, not on the writer thread, so the stamp and the day's file follow
        // the call even when the queue is behind.
        val now = Date()
        writer.execute {
            try {
                // Formatters are created for each line, so no SimpleDateFormat is shared; the day
                // in the name starts a new file at midnight in the device's time zone.
                val file = File(dir, filePrefix + "_" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log")
                file.parentFile?.mkdirs()
                file.appendText(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + tag + ": " + text + "\n")
            } catch (e: Exception) {
                Log.w(TAG, "log file not written", e)
            }
        }
    }
}
