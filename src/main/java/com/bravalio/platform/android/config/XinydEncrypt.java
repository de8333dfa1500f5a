/*
 * Builds the request key that the platform checks.
 */
package com.bravalio.platform.android.config;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utils.XinydUtils;

/**
 * Keys that the platform checks on each request.
 */
public class XinydEncrypt {

    /** md5 of the request time joined with the game id. */
    public static String getHttpRKey(String rTime) {
        // String concatenation, so rTime "123" with gameID 7 hashes "1237"; gameID must be set
        // before the first call.
        return XinydUtils.md5(rTime + Constant.gameID);
    }
}
