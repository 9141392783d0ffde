/*
 * Gathers process and service facts through ActivityManager, unwraps Context chains and renders
 * throwables as text. Where the system gives nothing back, each helper returns an empty string,
 * null or false instead of throwing.
 */
package me.vd.lib.vdutils.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public final class CrashReportUtils {

    /**
     * The throwable with its stack trace and causes, as one string for the log.
     */
    public static String getCrashReport(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // printStackTrace writes the cause chain and suppressed exceptions too, each with its
        // frames.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Name of the process this code runs in, or null when it cannot be found.
     */
    public static String getCurProcessName(Context context) {
        // From API 28 the name comes from Application directly, without asking for the process
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        // Older devices, or an empty name, fall back to scanning running processes for this pid.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null list reads as not found.
        if (processes == null) {
            return null;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * Whether a service with this class name is running.
     */
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every service the system will report; on newer Android
        // versions this returns only the app's own services.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // Compares full class names exactly, so a simple name like "MyService" never matches.
            if (info.service != null && info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Activity behind a (possibly wrapped) context, or null.
     */
    public static Activity scanForActivity(Context context) {
        // Walks down through ContextWrapper base contexts until it finds an Activity. A context
        // that is not a wrapper ends the search with null.
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
