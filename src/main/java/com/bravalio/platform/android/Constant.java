/*
 * Static fields that SDK classes read directly, with no synchronization, so the game should write
 * them once at startup as ExampleActivity does. platformURL is the base URL for SdkReport and
 * BigDataTrack, gameID feeds XinydEncrypt's key, and activity gives SDKLog its files directory.
 */
package com.bravalio.platform.android;

import android.app.Activity;

import com.bravalio.platform.android.login.model.XinydUser;

/**
 * The SDK's shared state, set by the game before it calls the SDK. Platform URLs end in "/".
 */
public class Constant {
    /**
     * Null until the game sets it; while null, SDKLog writes to logcat only.
     */
    public static Activity activity;

    /** Whether a failed platform request may go on to the next platform URL; the server may turn it off. */
    public static boolean networkRetry = true;

    public static String deviceID = "";
    /**
     * Defaults to 0 until set.
     */
    public static int gameID;
    public static String language = "";
    public static String attributeLang = "";
    public static String packageName = "";
    public static String currentPlayerID = "";

    public static String platformURL = "";
    public static String origPlatformURL = "";
    public static String balancePlatformURL = "";

    /** Key of this game's platform list in XinydConfig.platformMap. */
    public static String platformName = "";

    public static XinydUser currentUser;

    /** The DNS JSON resolver that XinydNetwork.getGoogleDNS asks. */
    public static String dnsResolverURL = "https://dns.google/resolve";
}
