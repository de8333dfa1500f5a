/*
 * Device and app descriptors for APM reports, read from platform data on each call without
 * caching.
 */
package com.bravalio.platform.android.apm;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {

    public static String getDeviceType() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The app's versionName, or "" when the package manager does not know it. */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
