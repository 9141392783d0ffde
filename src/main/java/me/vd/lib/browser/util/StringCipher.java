/*
 * Recovers strings from Base64 text by XOR-ing each decoded byte with a fixed key and with its own
 * index.
 */
package me.vd.lib.browser.util;

import android.util.Base64;

/**
 * 字符串解密类
 *
 */

public final class StringCipher {
    /**
     * 字符串解密
     *
     * @param str 要解密的字符串
     * @return 解密后的字符串
     */
    public static String formatString(String str) {
        byte[] strbyte = str.getBytes();
        byte[] input = Base64.decode(strbyte, Base64.DEFAULT);
        String pw = "aqrenlajgo";
        byte[] key = pw.getBytes();
        byte[] enc = encrypt(input, key);
        return new String(enc);
    }

    /**
     * 解密
     */
    public static byte[] encrypt(byte[] input, byte[] key) {
        // Null or empty input, or a null or empty key, returns the input unchanged.
        if (input == null || input.length == 0 || key == null || key.length == 0) {
            return input;
        }

        byte[] buffer = new byte[input.length];

        for (int cnt = 0; cnt < input.length; cnt++) {
            // XOR undoes itself, so running the same bytes through twice restores them; the index
            // term repeats every 256 bytes.
            buffer[cnt] = (byte) (input[cnt] ^ key[cnt % key.length] ^ (cnt & 0xff));
        }
        return buffer;
    }
}
