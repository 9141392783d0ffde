package me.dt.util.toast;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

/**
 * Shows short toasts, reusing one shared Toast for text messages so that a new message replaces
 * the text of the current toast instead of queuing another toast. Styled views get a separate
 * toast each time.
 */
public final class ToastUtils {

    /**
     * Created on the first non-empty message and kept for every later text call; it is built from
     * the application context, so no Activity is held.
     */
    private static Toast toast;

    public static void show(Context context, String msg) {
        // Null or empty messages are ignored and show nothing.
        if (!TextUtils.isEmpty(msg)) {
            Context ctx = context.getApplicationContext();
            if (toast == null) {
                toast = android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_SHORT);
            } else {
                toast.setText(msg);
            }
            toast.show();
        }
    }

    public static void showMsg(Context context, String msg) {
        if (context != null) {
            show(context, msg);
        }
    }

    /**
     * Shows a ready-made view (e.g. a styled tip) as a short toast.
     */
    public static void showMsg(View view) {
        // Uses a new Toast rather than the shared one, so view toasts do not replace text toasts.
        Toast custom = new Toast(view.getContext().getApplicationContext());
        custom.setView(view);
        custom.setDuration(Toast.LENGTH_SHORT);
        custom.show();
    }
}
