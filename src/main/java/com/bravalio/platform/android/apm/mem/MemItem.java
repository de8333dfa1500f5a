/*
 * Value holder for one memory sample, written into SaveThread as a CollectItem.
 */
package com.bravalio.platform.android.apm.mem;

import com.bravalio.platform.android.apm.model.CollectItem;

/**
 * The app's used memory, in kB.
 */
public class MemItem implements CollectItem {
    public long memoryAppUsed;

    public MemItem(long memoryAppUsed) {
        this.memoryAppUsed = memoryAppUsed;
    }
}
