// Stand-in for the crash-reporting SDK (com.crash.reporter.CrashReporter), which can't be had here.
// build() hands uncaught exceptions to the system log, then to the handler that was in place.
package com.crash.reporter

import android.app.Application
import android.util.Log

class CrashReporter private constructor(private val app: Application) {
    private var restartOnCrash = false

    fun setRestartOnCrash(restart: Boolean): CrashReporter {
        restartOnCrash = restart
        return this
    }

    fun build() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Log.e("CrashReporter", "crash in ${app.packageName} (restart=$restartOnCrash)", e)
            previous?.uncaughtException(thread, e)
        }
    }

    companion object {
        @JvmStatic
        fun with(app: Application): CrashReporter = CrashReporter(app)
    }
}
