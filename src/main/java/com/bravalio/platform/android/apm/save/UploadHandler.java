/*
 * Turns one report string into a single-message Pub/Sub publish request, sends it synchronously
 * with HttpURLConnection and hands the outcome to the game's NetworkInterface. Each call opens and
 * closes its own connection and keeps no state between calls. Calls made on one looper therefore
 * run strictly one after another, each blocking until its answer or timeout.
 */
package com.bravalio.platform.android.apm.save;

import android.util.Base64;

import com.bravalio.platform.android.apm.ApmConfig;
import com.bravalio.platform.android.apm.XydApmLog;
import com.bravalio.platform.android.apm.network.NetworkInterface;
import com.bravalio.platform.android.config.XinydNetwork;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Publishes scene reports as Pub/Sub messages, on SaveThread's looper.
 */
public class UploadHandler {
    private final ApmConfig apmConfig;
    private final NetworkInterface networkInterface;

    public UploadHandler(ApmConfig apmConfig, SaveThread saveThread, NetworkInterface networkInterface) {
        this.apmConfig = apmConfig;
        this.networkInterface = networkInterface;
    }

    /**
     * Posts {"messages":[{"data":base64(data),"attributes":{"seq":".."}}]} to the publish URL; the
     * upload succeeded when the answer is 2xx and names the message ids.
     */
    public void uploadToPubSub(String data, int eventSeq) {
        // Starts false, so any exception or rejected answer is reported as a failure.
        boolean success = false;
        String response;
        HttpURLConnection connection = null;
        try {
            JSONObject message = new JSONObject();
            // NO_WRAP keeps the Base64 text on one line inside the JSON string; "ab" becomes
            // "YWI=".
            message.put("data", Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            // The sequence goes as a string because Pub/Sub attribute values are strings.
            message.put("attributes", new JSONObject().put("seq", String.valueOf(eventSeq)));
            byte[] body = new JSONObject().put("messages", new JSONArray().put(message))
                    .toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(apmConfig.publishUrl).openConnection();
            // A stalled connect and a stalled read each give up after 5 s, and the exception is
            // caught below.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the stream before getResponseCode completes the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // Codes below 300 read the body; others read the error stream, so the server's error
            // text becomes the response.
            InputStream in = code < 300 ? connection.getInputStream() : connection.getErrorStream();
            response = XinydNetwork.readInputStream(in);
            // HTTP 200 with {"messageIds":["1"]} succeeds, while a 200 with other JSON or with
            // plain text fails.
            success = code < 300 && XinydNetwork.isJson(response) && new JSONObject(response).has("messageIds");
        } catch (Exception e) {
            // The exception's text stands in as the response handed to the callback.
            response = String.valueOf(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        XydApmLog.logD("publish seq " + eventSeq + " " + (success ? "done" : "failed") + ": " + response);
        // The outcome is always logged; with no interface it is only logged.
        if (networkInterface != null) {
            networkInterface.onUploadResult(eventSeq, success, response);
        }
    }
}
