/*
 * Holds app-wide state, a Context and a version string, in one eagerly created shared instance
 * reached through getInstance.
 */
package me.vd.lib.file.manager;

import android.content.Context;

/**
 * 应用的全局信息 如版本
 */
public final class AppInfo {

    private static AppInfo instance = new AppInfo();
    /**
     * Null until setContext is called; the getter and setter share the instance lock.
     */
    private volatile Context context;
    private String versionString;

    public static AppInfo getInstance() {
        return instance;
    }

    public final synchronized Context getContext() {
        return context;
    }

    public final synchronized void setContext(Context context) {
        this.context = context;
    }

    public final String getVersionString() {
        return versionString;
    }

    public final void setVersionString(String versionString) {
        this.versionString = versionString;
    }
}
