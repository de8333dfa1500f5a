/*
 * Logcat helpers under the "XinydSDK" tag, plus an MD5 hex digest used for request keys.
 */
package com.bravalio.platform.android.utils;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XinydUtils {
    private static final String TAG = "XinydSDK";

    public static void logD(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logE(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /** Lower-case hex md5 of the string's UTF-8 bytes. */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps a negative byte into 0..255 and %02x pads it, so -1 gives "ff" and
                // 5 gives "05"; the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
