/*
 * Start and stop pair that an APM monitor implements around its gathering.
 */
package com.bravalio.platform.android.apm.model;

public interface ApmMonitor {
    void start();

    void stop();
}
