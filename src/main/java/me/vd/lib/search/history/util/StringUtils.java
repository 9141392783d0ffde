/*
 * Small static string helpers: a null-or-empty test, a UTF-8 byte-order-mark check on a file's
 * first bytes, and a random alphanumeric string generator.
 */
package me.vd.lib.search.history.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Random;

public final class StringUtils {
  public static boolean isNull(String string) {
    // True for null or a zero-length string; a string of spaces returns false.
    return string == null || string.equals("");
  }
  public static boolean isUTF8(String filename) {
    File file = new File(filename);
    try {
      InputStream is = new FileInputStream(file);
      byte[] bom = new byte[3];
      // A file shorter than three bytes leaves trailing zero bytes, so the check returns false;
      // any exception is printed and also yields false.
      is.read(bom);
      is.close();
      // UTF-8 byte order mark
      return (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF);
    } catch (Exception localException) {
      localException.printStackTrace();
    }

    return false;
  }
  public static String getRandomString(int maxValue) {
    String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    Random random = new Random();
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < maxValue; i++) {
      // 62 is the length of base, so every letter and digit is equally likely; a maxValue of zero
      // or less returns an empty string.
      int number = random.nextInt(62);
      sb.append(base.charAt(number));
    }
    return sb.toString();
  }
}
