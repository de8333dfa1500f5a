/*
 * All writes go through writeTOFile, which is synchronized so lines from different threads reach
 * the file whole and in call order.
 */
package com.bravalio.platform.android.log;

import android.util.Log;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utils.XinydFileUtils;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: each line goes to logcat and is appended to files/log/sdk.log once the game has
 * set Constant.activity. Logging never throws, since it is called from catch blocks.
 */
public class SDKLog {
    private static final String TAG = "XinydSDK";

    public enum Level { INFO, ERROR }

    public static void writeExceptionLog(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        writeTOFile(trace.toString(), "exception", Level.ERROR);
    }

    public static void writeTOFileLog(String msg, String tag) {
        writeTOFile(msg, tag, Level.INFO);
    }

    public static synchronized void writeTOFile(String msg, String tag, Level level) {
        // A fresh SimpleDateFormat on each call, since that class is not thread-safe; times use
        // the device's default time zone.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + " " + tag + ": " + msg;
        if (level == Level.ERROR) {
            Log.e(TAG, line);
        } else {
            Log.i(TAG, line);
        }
        // The line has already gone to logcat, so only the file copy is skipped here.
        if (Constant.activity == null) {
            return;
        }
        // Append mode keeps earlier lines. getLocalFile makes the folders, and the file is created
        // on the first write.
        try (FileWriter writer = new FileWriter(XinydFileUtils.getLocalFile(Constant.activity, null, "log", "sdk.log"), true)) {
            writer.write(line + "\n");
        } catch (Exception e) {
            // A write failure goes only to logcat, so the method still returns normally.
            Log.e(TAG, "cannot write the sdk log", e);
        }
    }
}
