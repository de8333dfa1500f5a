/*
 * One error entry serialized as {"message": ...}. message starts as "", so the key is present even
 * when setMessage was never called.
 */
package com.bravalio.platform.android.log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an error report's "data" array.
 */
public class SDKErrorData {
    private String message = "";

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("message", message);
        return json;
    }
}
