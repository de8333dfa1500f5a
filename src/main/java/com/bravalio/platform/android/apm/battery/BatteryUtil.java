/*
 * Tracks whether a charger is plugged in and reads the battery percentage, both from the
 * ACTION_BATTERY_CHANGED sticky broadcast. register should come first: it seeds the charge state
 * from the current sticky intent and keeps it current through a receiver that also informs the
 * listener. getBatteryCapacity reads the sticky intent afresh on every call.
 */
package com.bravalio.platform.android.apm.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Follows the battery through its sticky broadcast.
 */
public class BatteryUtil {
    private static final IntentFilter BATTERY_CHANGED = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    /**
     * Written by the receiver and read from other threads; volatile makes each new value visible
     * without locking.
     */
    private volatile int currConnectState;

    /** Takes the charge state from the current sticky broadcast and tells the listener of each new one. */
    public void register(Context context, final ChargeChangedListener listener) {
        Intent sticky = context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                currConnectState = connectState(intent);
                listener.changed(currConnectState);
            }
        }, BATTERY_CHANGED);
        // When no battery broadcast exists yet the sticky intent is null and the state starts at
        // 0.
        currConnectState = connectState(sticky);
    }

    /** 1 while a charger is connected, else 0. */
    public int getCurrConnectState() {
        return currConnectState;
    }

    /** The battery level in percent, or -1 before the system has sent it. */
    public int getBatteryCapacity(Context context) {
        // A null receiver returns the current sticky intent without registering anything.
        Intent sticky = context.registerReceiver(null, BATTERY_CHANGED);
        if (sticky == null) {
            return -1;
        }
        int level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division truncates, so level 45 on scale 50 gives 90. A missing level or a
        // non-positive scale gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    private static int connectState(Intent intent) {
        return intent != null && intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? 1 : 0;
    }
}
