/*
 * Per-monitor switches fixed at construction, with only type changeable afterwards. Gathering and
 * uploading are separate flags, so gathering can stay on with uploading off.
 */
package com.bravalio.platform.android.apm.model;

/**
 * One monitor's switches.
 */
public class ConfigItem {
    public String type;
    private final boolean enableGather;
    private final boolean enableUpload;

    public ConfigItem(String type, boolean enableGather, boolean enableUpload) {
        this.type = type;
        this.enableGather = enableGather;
        this.enableUpload = enableUpload;
    }

    public boolean isEnableGather() {
        return enableGather;
    }

    public boolean isEnableUpload() {
        return enableUpload;
    }
}
