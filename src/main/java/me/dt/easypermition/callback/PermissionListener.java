package me.dt.easypermition.callback;

/**
 * Outcome of a PermissionRequestActivity request.
 */
public interface PermissionListener {
    /** Every asked permission is granted. */
    void permissionGranted();

    /** Some were denied; they may be asked for again. */
    void permissionDenied(int requestCode, String[] permissions);

    /** Some were denied with "don't ask again"; only the app settings can grant them now. */
    void permissionDeniedAndNeverAsk(int requestCode, String[] permissions);

    /** The user denied before: explain, then call callback.proceed() to ask again. */
    void showRationale(int requestCode, String[] permissions, RationaleCallback callback);
}
