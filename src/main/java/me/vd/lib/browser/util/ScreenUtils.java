/*
 * Detects whether the device screen is tall, measuring the real display size once and caching the
 * answer in static flags for every later call.
 */
package me.vd.lib.browser.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenUtils {

    private static volatile boolean checked;
    private static volatile boolean allScreen;

    public static boolean isAllScreenDevice(Context context) {
        if (checked) {
            return allScreen;
        }
        // The flag is set before measuring, so the early pre-Lollipop exit is also cached as
        // false.
        checked = true;
        allScreen = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            float width;
            int height;
            if (point.x < point.y) {
                width = point.x;
                height = point.y;
            } else {
                width = point.y;
                height = point.x;
            }
            // The long side is divided by the short side as a float: 2160x1080 gives 2.0 and
            // counts, while 1920x1080 gives about 1.78 and does not.
            if (height / width >= 1.97f) {
                allScreen = true;
            }
        }
        return allScreen;
    }
}
