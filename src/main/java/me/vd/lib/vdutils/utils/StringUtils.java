package me.vd.lib.vdutils.utils;

public class StringUtils {
    public static boolean isNull(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null");
    }
}
