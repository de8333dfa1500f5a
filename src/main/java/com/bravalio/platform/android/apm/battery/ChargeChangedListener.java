/*
 * BatteryUtil calls this on every battery broadcast, not only when the charge state changes.
 */
package com.bravalio.platform.android.apm.battery;

public interface ChargeChangedListener {
    /** 1 while a charger is connected, else 0. */
    void changed(int chargeState);
}
