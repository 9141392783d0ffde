/*
 * One AppManager, created with the class, holds a Handler on the main looper, and runOnUiThread
 * compares the caller's looper with the main one.
 */
package me.vd.lib.vdutils.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Access to the app-wide manager that runs work on the main (UI) thread.
 */
public final class AppUtils {
    private static final AppManager APP_MANAGER = new AppManager();

    public static AppManager getAppManager() {
        return APP_MANAGER;
    }

    public static final class AppManager {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * Runs the action at once on the main thread, otherwise posts it there.
         */
        public void runOnUiThread(Runnable action) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Inline on the main thread, the action finishes before the caller's next line. A
                // posted action runs later, after the current message.
                action.run();
            } else {
                mainHandler.post(action);
            }
        }
    }
}
