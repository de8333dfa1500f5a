package com.bravalio.platform.android.apm.network;

/**
 * The game's hook, handed to SaveThread, that hears how each report upload ended.
 */
public interface NetworkInterface {
    /**
     * @param eventSeq the report's sequence
     * @param success  whether the publish was accepted
     * @param response the server's answer, or the error
     */
    void onUploadResult(int eventSeq, boolean success, String response);
}
