package com.bravalio.platform.android.apm.model;

/**
 * A sample that a monitor or the game writes into SaveThread.
 */
public interface CollectItem {
}
