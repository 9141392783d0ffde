/*
 * Tells which of the given permissions the app does not hold yet. checkPermissions is the public
 * yes/no check, and getDeniedPermissions is the package-level list used by the permission
 * activity.
 */
package me.dt.easypermition;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static final class Holder {
        private static final PermissionUtils INSTANCE = new PermissionUtils();

        public static PermissionUtils getInstance() {
            return INSTANCE;
        }
    }

    /** True when every permission is granted. */
    public static boolean checkPermissions(Activity activity, String... permissions) {
        // No permissions given means nothing is denied, so an empty call returns true.
        return getDeniedPermissions(activity, permissions).length == 0;
    }

    /**
     * The result keeps input order and duplicates.
     */
    static String[] getDeniedPermissions(Context context, String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }
}
