/*
 * Keeps one Context in a static field and writes int values through it to the private "xyd_apm"
 * preferences file.
 */
package com.bravalio.platform.android.apm;

import android.content.Context;

/**
 * The APM's values kept in SharedPreferences, in the Context that SaveThread hands on.
 */
public class SharedPreferencesUtils {
    private static final String NAME = "xyd_apm";
    private static Context context;

    public static void init(Context context) {
        SharedPreferencesUtils.context = context;
    }

    /**
     * init must run first; until then context is null and this call throws. apply() updates memory
     * at once and writes to disk in the background.
     */
    public static void saveIntValue(String key, int value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
