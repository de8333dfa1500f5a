/*
 * Listener for a CDN speed test: onResult receives the per-URL speeds, onFailed a message.
 */
package com.bravalio.platform.android;

import org.json.JSONObject;

/**
 * Callbacks that the game hands to the SDK.
 */
public interface XinydInterface {

    interface onTestCDNSpeedListener {
        /** One entry a URL: the URL to its speed in kB/s. */
        void onResult(JSONObject result);

        void onFailed(String message);
    }
}
