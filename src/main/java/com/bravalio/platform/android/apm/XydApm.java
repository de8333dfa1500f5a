/*
 * Process-wide static APM identity and limits, shared by all monitors and set by the game before a
 * scene starts.
 */
package com.bravalio.platform.android.apm;

/**
 * The APM's settings, set by the game before a scene starts.
 */
public class XydApm {
    public static final String XYD_APM_VERSION = "1.0.0";

    public static String platformId = "";
    /** Sent as a number; a value that does not parse is sent as 0. */
    public static String playerId = "";
    public static String deviceId = "";
    public static String gpuType = "";
    public static String cpuType = "";

    /** The longest a monitor gathers; FpsMonitor compares it with elapsed milliseconds. */
    public static long maxSecond = 10 * 60 * 1000;
}
