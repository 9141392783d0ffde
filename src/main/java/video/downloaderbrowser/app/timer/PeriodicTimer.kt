/*
 * Calls a listener on the main thread at a fixed interval and keeps a running total of elapsed
 * time. A background executor fires at each interval and posts the work to the main looper. There,
 * elapsed grows by one interval and the listener runs. start always calls stop first and resets
 * elapsed to zero.
 */
package video.downloaderbrowser.app.timer

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PeriodicTimer(private val intervalMillis: Long) {
    interface TickListener {
        fun onTick()
    }

    var elapsed: Long = 0
        private set
    private var executor: ScheduledThreadPoolExecutor? = null
    private var listener: TickListener? = null
    /**
     * Zero delay makes the first tick fire at once: with a 1000 ms interval, elapsed reads 1000,
     * 2000 and 3000 after the first three ticks.
     */
    private val initialDelay: Long = 0
    fun start(tickListener: TickListener?) {
        stop()
        elapsed = 0
        listener = tickListener
        executor = ScheduledThreadPoolExecutor(2)
        executor?.scheduleAtFixedRate(
            object : Runnable {
                override fun run() {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post(object : Runnable {
                        override fun run() {
                            // Changed only on the main thread, so reads on that thread see every
                            // tick counted.
                            elapsed += intervalMillis
                            if (listener != null) {
                                listener!!.onTick()
                            }
                        }
                    })
                }
            },
            initialDelay,
            intervalMillis,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Ticks already posted to the main looper still add to elapsed but no longer reach the
     * listener.
     */
    fun stop() {
        if (executor != null) {
            executor!!.shutdownNow()
        }
        listener = null
    }
}
