/*
 * Wraps one raw platform answer. parseCommonResult never throws and always gives a non-null data
 * object, so callers can test isSuccess and read getData without null checks.
 */
package com.bravalio.platform.android.config;

import org.json.JSONObject;

/**
 * The platform's answer to one API call: {"error_code":0,"data":{..}}. Anything that is not a
 * JSON object (an HTTP status or one of XinydNetwork's negative codes) is a failure.
 */
public class CommonResult {
    private static final int NOT_JSON = -1;

    private final String apiName;
    private final String raw;
    private final int errorCode;
    private final JSONObject data;

    private CommonResult(String apiName, String raw, int errorCode, JSONObject data) {
        this.apiName = apiName;
        this.raw = raw;
        this.errorCode = errorCode;
        this.data = data;
    }

    public static CommonResult parseCommonResult(String apiName, String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            JSONObject data = json.optJSONObject("data");
            // A JSON object without error_code gets -1, so {"data":{}} alone counts as a failure.
            // A missing or non-object data becomes an empty object.
            return new CommonResult(apiName, raw, json.optInt("error_code", NOT_JSON),
                    data == null ? new JSONObject() : data);
        } catch (Exception e) {
            // Text that is not a JSON object, such as "404", lands here with error_code -1.
            return new CommonResult(apiName, raw, NOT_JSON, new JSONObject());
        }
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        // Includes the whole raw answer, which helps when logging a failure.
        return "CommonResult{api=" + apiName + ", error_code=" + errorCode + ", raw=" + raw + "}";
    }
}
