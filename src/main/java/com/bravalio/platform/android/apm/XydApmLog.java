/*
 * Logcat helpers under the "XydApm" tag; String.valueOf makes a null message log as "null" instead
 * of throwing.
 */
package com.bravalio.platform.android.apm;

import android.util.Log;

public class XydApmLog {
    private static final String TAG = "XydApm";

    public static void logD(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logE(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
