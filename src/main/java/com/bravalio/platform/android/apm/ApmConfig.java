/*
 * Plain holder whose publishUrl UploadHandler reads on each upload, so a change applies to the
 * next one.
 */
package com.bravalio.platform.android.apm;

/**
 * The APM's upload settings, handed to SaveThread by the game.
 */
public class ApmConfig {
    public long periodTimerSecond = 60;
    /** The Pub/Sub topic's REST publish URL: .../v1/projects/{project}/topics/{topic}:publish */
    public String publishUrl;
}
