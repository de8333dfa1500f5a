/*
 * Value holder for one FPS window, written into SaveThread as a CollectItem. The constructor takes
 * all six ints in field order, so swapping two arguments still compiles but mislabels the counts.
 */
package com.bravalio.platform.android.apm.fps;

import com.bravalio.platform.android.apm.model.CollectItem;

/**
 * One FPS window: its fps, the drop flag of its band and its jank counts.
 */
public class FpsItem implements CollectItem {
    public int fps;
    public int dropLowFrameCount;
    public int dropMiddleFrameCount;
    public int dropHighFrameCount;
    public int jankFrameCount;
    public int bigJankFrameCount;

    public FpsItem(int fps, int dropLowFrameCount, int dropMiddleFrameCount, int dropHighFrameCount,
                   int jankFrameCount, int bigJankFrameCount) {
        this.fps = fps;
        this.dropLowFrameCount = dropLowFrameCount;
        this.dropMiddleFrameCount = dropMiddleFrameCount;
        this.dropHighFrameCount = dropHighFrameCount;
        this.jankFrameCount = jankFrameCount;
        this.bigJankFrameCount = bigJankFrameCount;
    }
}
