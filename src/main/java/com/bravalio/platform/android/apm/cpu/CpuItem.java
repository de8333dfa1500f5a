/*
 * Value holder for one CPU sample; its fields stay public and mutable.
 */
package com.bravalio.platform.android.apm.cpu;

import com.bravalio.platform.android.apm.model.CollectItem;

/**
 * A CPU sample, in whole percent.
 */
public class CpuItem implements CollectItem {
    public int appCpuRate;
    public int sysCpuRate;

    public CpuItem(int appCpuRate, int sysCpuRate) {
        this.appCpuRate = appCpuRate;
        this.sysCpuRate = sysCpuRate;
    }
}
