/*
 * Flat holder for one scene's report. toJson turns it into a snake_case JSON object with one key
 * per field, in declaration order. Fields are filled from outside, and nothing here checks their
 * values.
 */
package com.bravalio.platform.android.apm.save;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scene's report, as SaveThread.packageData fills it.
 */
public class SceneData {
    public String platformId;
    public long playerId;
    public String deviceId;
    /** The scene's name. */
    public String type;
    public String deviceType;
    public String gpuType;
    public String cpuType;
    public String osType;
    public String appVersion;
    public String sdkVersion;
    public String playerInfo;
    public String playerState;

    /**
     * Primitive fields default to 0 and are always sent, even when never set.
     */
    public int targetFps;
    public int qualityLevel;
    public int resolution;
    public long memoryTotal;

    public double fpsAvg;
    public double fpsSigma;
    public float fpsDropLow;
    public float fpsDropMid;
    public float fpsDropHigh;
    public int jank;
    public int bigJank;

    /** In seconds. */
    public long startTime;
    public long endTime;
    public long timestampMillis;

    public int powerPercent;
    public int chargeState;
    public String reqId;

    /**
     * org.json drops a key whose value is null, so an unset String field is left out of the JSON
     * rather than sent as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("platform_id", platformId);
        json.put("player_id", playerId);
        json.put("device_id", deviceId);
        json.put("type", type);
        json.put("device_type", deviceType);
        json.put("gpu_type", gpuType);
        json.put("cpu_type", cpuType);
        json.put("os_type", osType);
        json.put("app_version", appVersion);
        json.put("sdk_version", sdkVersion);
        json.put("player_info", playerInfo);
        json.put("player_state", playerState);
        json.put("target_fps", targetFps);
        json.put("quality_level", qualityLevel);
        json.put("resolution", resolution);
        json.put("memory_total", memoryTotal);
        // put rejects NaN and infinite doubles with a JSONException, so an fpsAvg or fpsSigma of
        // 0.0/0.0 makes toJson throw.
        json.put("fps_avg", fpsAvg);
        json.put("fps_sigma", fpsSigma);
        // The float widens to double, so the same NaN check applies and 0.1f is written as
        // 0.10000000149011612.
        json.put("fps_drop_low", fpsDropLow);
        json.put("fps_drop_mid", fpsDropMid);
        json.put("fps_drop_high", fpsDropHigh);
        json.put("jank", jank);
        json.put("big_jank", bigJank);
        json.put("start_time", startTime);
        json.put("end_time", endTime);
        json.put("timestamp_millis", timestampMillis);
        json.put("power_percent", powerPercent);
        json.put("charge_state", chargeState);
        json.put("req_id", reqId);
        return json;
    }
}
