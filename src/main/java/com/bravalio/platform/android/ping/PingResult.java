/*
 * Immutable result of one Ping.ping run. Its package-private constructor limits creation to this
 * package, such as Ping. lossRate is 100 and averageDelay is 0 when ping printed no summary.
 */
package com.bravalio.platform.android.ping;

/**
 * What one run of the system's ping measured.
 */
public class PingResult {
    private final String targetIp;
    /** Percent of the packets that got no answer. */
    private final float lossRate;
    /** Average round trip in milliseconds; 0 when no packet came back. */
    private final double averageDelay;

    PingResult(String targetIp, float lossRate, double averageDelay) {
        this.targetIp = targetIp;
        this.lossRate = lossRate;
        this.averageDelay = averageDelay;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public float getLossRate() {
        return lossRate;
    }

    public double getAverageDelay() {
        return averageDelay;
    }
}
