/*
 * Value holder for one ping sample, written into SaveThread as a CollectItem.
 */
package com.bravalio.platform.android.apm.network;

import com.bravalio.platform.android.apm.model.CollectItem;

/**
 * The game server's round trip, in milliseconds.
 */
public class PingItem implements CollectItem {
    public long pingDelay;

    public PingItem(long pingDelay) {
        this.pingDelay = pingDelay;
    }
}
