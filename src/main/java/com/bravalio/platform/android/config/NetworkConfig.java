/*
 * Immutable failover option for a platform request. It has no default, so each caller decides by
 * constructing one.
 */
package com.bravalio.platform.android.config;

/**
 * How a platform request may fail over.
 */
public class NetworkConfig {
    /** When set, a request that already moved to a backup URL goes no further down the list. */
    private final boolean onlyLoadBalance;

    public NetworkConfig(boolean onlyLoadBalance) {
        this.onlyLoadBalance = onlyLoadBalance;
    }

    public boolean isOnlyLoadBalance() {
        return onlyLoadBalance;
    }
}
