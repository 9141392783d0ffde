/*
 * Implemented by the permission activity; each call of proceed() issues requestPermissions again.
 */
package me.dt.easypermition.callback;

/**
 * Handed to PermissionListener.showRationale: proceed() goes on to the system request.
 */
public interface RationaleCallback {
    void proceed();
}
