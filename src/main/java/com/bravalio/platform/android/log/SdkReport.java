/*
 * Forwards error payloads to the platform base URL held in Constant.platformURL.
 */
package com.bravalio.platform.android.log;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.config.XinydNetwork;

import java.util.Map;

/**
 * Sends error reports to the platform's error-report API.
 */
public class SdkReport {
    private static final String API_NAME = "sdk_error_report";

    /**
     * Sends the payload, signed, on the caller's thread. It goes through makeRequest without
     * needReport, so a failed report is never reported again.
     */
    public static void receiveSdkErrorInfo(Map<String, String> payload) {
        // The answer is logged, not returned, so the caller never learns the outcome;
        // Constant.platformURL must be set first.
        String result = XinydNetwork.makeRequest(Constant.platformURL, payload, API_NAME);
        SDKLog.writeTOFileLog("error report: " + result, API_NAME);
    }
}
