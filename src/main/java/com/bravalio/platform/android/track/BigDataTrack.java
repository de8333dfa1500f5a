/*
 * Packs one game event into a three-field payload for the tracking API.
 */
package com.bravalio.platform.android.track;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.config.XinydNetwork;
import com.bravalio.platform.android.utils.XinydUtils;

import java.util.HashMap;

/**
 * Sends events to the platform's tracking API.
 */
public class BigDataTrack {
    private static final String API_NAME = "big_data_track";

    /** Sends one event, signed, on the caller's thread. */
    public static void logGameLoginEvent(String json, int eventId, String extra) {
        HashMap<String, String> payload = new HashMap<>();
        // eventId is turned into text, while json and extra go in as given, so a null one becomes
        // a null map value.
        payload.put("event_id", String.valueOf(eventId));
        payload.put("event_data", json);
        payload.put("extra", extra);
        // The answer is only logged and nothing is returned, so the caller cannot see whether the
        // event was accepted.
        String result = XinydNetwork.makeRequest(Constant.platformURL, payload, API_NAME);
        XinydUtils.logD("event " + eventId + ": " + result);
    }
}
