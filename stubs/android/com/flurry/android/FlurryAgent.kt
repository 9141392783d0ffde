// Stand-in for the Flurry analytics SDK, which can't be had here: it keeps the members DTUtil
// calls, logs each event to the system log and sends nothing.
package com.flurry.android

import android.content.Context
import android.util.Log

object FlurryAgent {
    private const val TAG = "FlurryAgent"

    @JvmStatic
    fun logEvent(eventName: String, params: Map<String, String>) {
        Log.i(TAG, "$eventName $params")
    }

    @JvmStatic
    fun setUserId(userId: String) {
        Log.i(TAG, "userId $userId")
    }

    class Builder {
        private var logEnabled = false

        fun withLogEnabled(enabled: Boolean) = apply { logEnabled = enabled }

        /**
         * Ignores context and apiKey, unlike Flurry, whose build starts the agent with that key.
         */
        fun build(context: Context, apiKey: String) {
            Log.i(TAG, "started, log enabled: $logEnabled")
        }
    }

    object UserProperties {
        @JvmStatic
        fun add(name: String, value: String) {
            Log.i(TAG, "user property $name=$value")
        }
    }
}
