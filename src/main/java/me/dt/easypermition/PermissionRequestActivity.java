/*
 * Runs one runtime-permission request and reports it through the listener that launch() parks in a
 * static map under a fresh request code. onCreate takes the listener back out and either reports
 * success at once or asks the system. It first goes through showRationale when some permission has
 * a rationale to show. onRequestPermissionsResult sorts the answers, reports exactly one outcome
 * and finishes.
 */
package me.dt.easypermition;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import me.dt.easypermition.callback.PermissionListener;
import me.dt.easypermition.callback.RationaleCallback;

/**
 * Invisible activity that asks for runtime permissions and reports the outcome to the
 * PermissionListener given to launch(), then closes.
 */
public class PermissionRequestActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_REQUEST_CODE = "request_code";
    /**
     * Shared by all launches, so requests started close together get distinct codes.
     */
    private static final AtomicInteger NEXT_CODE = new AtomicInteger(1);
    /**
     * Listeners cannot travel in an Intent, so they wait here until onCreate removes them; each
     * entry is used at most once.
     */
    private static final Map<Integer, PermissionListener> LISTENERS = new ConcurrentHashMap<>();

    private PermissionListener listener;
    private int requestCode;

    public static void launch(Activity activity, String[] permissions, PermissionListener listener) {
        // Masked to 16 bits so the code stays non-negative and small enough for
        // requestPermissions; counter value 65537 becomes 1.
        int code = NEXT_CODE.getAndIncrement() & 0xffff;
        LISTENERS.put(code, listener);
        Intent intent = new Intent(activity, PermissionRequestActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_REQUEST_CODE, code);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0);
        // Removing rather than reading means a second onCreate for the same intent, such as after
        // recreation, finds no listener and closes.
        listener = LISTENERS.remove(requestCode);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (listener == null || permissions == null) {
            finish();
            return;
        }
        final String[] denied = PermissionUtils.getDeniedPermissions(this, permissions);
        if (denied.length == 0) {
            listener.permissionGranted();
            finish();
            return;
        }
        String[] rationale = withRationale(denied);
        if (rationale.length > 0) {
            // The system request waits for the listener to call proceed(); until then this
            // activity stays open.
            listener.showRationale(requestCode, rationale, new RationaleCallback() {
                @Override
                public void proceed() {
                    requestPermissions(denied, requestCode);
                }
            });
        } else {
            requestPermissions(denied, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Drops results for another code, and any result that arrives after the outcome was
        // reported, when listener is already null.
        if (code != requestCode || listener == null) {
            return;
        }
        // An empty result means the request was interrupted, so the missing permissions are
        // checked again and reported as a plain denial.
        if (permissions.length == 0) {
            listener.permissionDenied(code, PermissionUtils.getDeniedPermissions(this,
                    getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)));
            listener = null;
            finish();
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission without a matching grant entry counts as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.permissionGranted();
        } else {
            String[] deniedArray = denied.toArray(new String[0]);
            // A denied permission without a rationale to show was refused with "don't ask again".
            List<String> neverAsk = new ArrayList<>();
            for (String permission : deniedArray) {
                if (!shouldShowRequestPermissionRationale(permission)) {
                    neverAsk.add(permission);
                }
            }
            if (neverAsk.isEmpty()) {
                listener.permissionDenied(code, deniedArray);
            } else {
                // Only the never-ask subset is reported here; permissionDenied is not called for
                // the rest.
                listener.permissionDeniedAndNeverAsk(code, neverAsk.toArray(new String[0]));
            }
        }
        listener = null;
        finish();
    }

    private String[] withRationale(String[] permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                result.add(permission);
            }
        }
        return result.toArray(new String[0]);
    }

    @Override
    public void finish() {
        // Covers every exit path, so closing is as silent as launch()'s start.
        super.finish();
        overridePendingTransition(0, 0);
    }
}
