/*
 * Turns a stream of per-frame render times into one FpsItem per second of wall-clock time and
 * hands each item to SaveThread. start reads the static targetFrameRate to derive the frame
 * interval and the three fps thresholds, and it seeds the three-frame history. postFrame then
 * checks each frame for jank against the recent average and counts frames. Once a second has
 * passed, it computes fps, flags the drop band, saves the item and resets the per-second counters.
 * Gathering ends on stop() or once the time since start exceeds XydApm.maxSecond, and stop also
 * marks the end on SaveThread.
 */
package com.bravalio.platform.android.apm.fps;

import com.bravalio.platform.android.apm.XydApm;
import com.bravalio.platform.android.apm.XydApmLog;
import com.bravalio.platform.android.apm.model.ApmMonitor;
import com.bravalio.platform.android.apm.model.ConfigItem;
import com.bravalio.platform.android.apm.save.SaveThread;

import java.util.LinkedList;

public class FpsMonitor implements ApmMonitor {
    private static final int SECOND_TIME_MS = 1000;

    // single frame interval by FPS
    private long mSingleFrameInterval;

    public void writeFile(String str) {

    }
    // record frame start time to calculate fps;
    private long mFrameStartTime = 0;

    /**
     * 从渲染开始到一秒的帧数量
     */
    private long mStartFrameCount = 0;

    private long startTime;
    private boolean isRunning = false;

    private final ConfigItem configItem;
    private SaveThread saveThread;

    /**
     * Static, so every monitor shares it and SaveThread reports it as targetFps; the thresholds
     * follow a new value only at the next start.
     */
    public static int targetFrameRate = 30;

    /**
     * Each flag is set to 1, not accumulated, when a one-second window falls in its band, so at
     * most one is non-zero per saved item; SaveThread sums them across items.
     */
    private int droppedLowFrameCount = 0;
    private int droppedMiddleFrameCount = 0;
    private int droppedHighFrameCount = 0;

    private int jankFrameCount = 0;
    private int bigJankFrameCount = 0;

    public long fpsDropLow = 30;
    public long fpsDropMiddle = 20;
    public long fpsDropHigh = 10;

    /**
     * add appends and then trims from the head, so the list keeps only the three most recent frame
     * times.
     */
    private LinkedList<Integer> lastThreeFrame = new LinkedList<Integer>(){
        final int limit = 3;
        @Override
        public boolean add(Integer e) {
            super.add(e);
            while (size() > limit) { super.remove(); }
            return true;
        }
    };

    public FpsMonitor(ConfigItem configItem, SaveThread saveThread) {
        this.configItem = configItem;
        this.saveThread = saveThread;
    }

    @Override
    public void start() {
        if (configItem.isEnableGather()) {
            XydApmLog.logD("enable fps gather, target fps: " + targetFrameRate);
            startTime = System.currentTimeMillis();
            isRunning = true;
            mStartFrameCount = 0;
            mFrameStartTime = 0;
            // With integer division, a targetFrameRate of 0 throws ArithmeticException here, and
            // 60 gives 16 ms.
            mSingleFrameInterval = SECOND_TIME_MS / targetFrameRate;
            fpsDropLow = targetFrameRate;
            fpsDropMiddle = targetFrameRate - 10;
            fpsDropHigh = targetFrameRate - 20;
            // Three equal entries give the jank check a baseline before real frames arrive; the
            // list is never cleared, so these push out entries left from an earlier run.
            lastThreeFrame.add((int) mSingleFrameInterval);
            lastThreeFrame.add((int) mSingleFrameInterval);
            lastThreeFrame.add((int) mSingleFrameInterval);
        }
    }

    @Override
    public void stop() {
        isRunning = false;
        saveThread.endMonitor();
        initData();
    }

    public static void setTargetFrameRate(int fps) {
        targetFrameRate = fps;
    }

    public void postFrame(final int frameTime) {
        if (isRunning) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                if (mFrameStartTime == 0) {  // first frame as start frame
                    mStartFrameCount = 0;
                    mFrameStartTime = currentTimeMillis;
                } else {
                    // The average covers the three previous frames and is taken before this frame
                    // joins the history, and big jank is tested first so a frame counts once.
                    // Example: an average of 33 ms sets the bar at 66 ms, so a 90 ms frame is jank
                    // (over 83) and a 130 ms frame is big jank (over 125).
                    int lastThreeAverage = getLastThreeAverage();
                    if (isBigJank(frameTime, lastThreeAverage)) {
                        bigJankFrameCount++;
                    } else if (isJank(frameTime, lastThreeAverage)) {
                        jankFrameCount++;
                    }
                    lastThreeFrame.add(frameTime);

                    long frameIntervalMs = currentTimeMillis - mFrameStartTime;
                    if (frameIntervalMs >= SECOND_TIME_MS) {
                        // mStartFrameCount leaves out the frame that closes the window; e.g. 58
                        // frames over 1020 ms gives 58 / 1.02 = 56.86, rounded up to 57.
                        int fps = (int) Math.ceil(1.0 * mStartFrameCount / (frameIntervalMs / 1000.0));
                        // Bands are checked from the worst down: with target 30, fps 8 flags high,
                        // 15 middle, 25 low, and 30 or more flags none.
                        if (fps < fpsDropHigh) {
                            droppedHighFrameCount = 1;
                        } else if (fps < fpsDropMiddle) {
                            droppedMiddleFrameCount = 1;
                        } else if (fps < fpsDropLow) {
                            droppedLowFrameCount = 1;
                        }

                        FpsItem fpsItem = new FpsItem(fps, droppedLowFrameCount,
                                    droppedMiddleFrameCount, droppedHighFrameCount, jankFrameCount, bigJankFrameCount);
                        saveData(fpsItem);
                        initData();
                        // initData zeroed the window start, so it is set again here; otherwise the
                        // next frame would open a new window and not be counted.
                        mFrameStartTime = currentTimeMillis;
                    } else {
                        mStartFrameCount++;
                    }
                }
                // This check runs on every frame against the milliseconds elapsed since start;
                // stop clears isRunning, so later frames are ignored.
                if (currentTimeMillis - startTime > XydApm.maxSecond) {
                    XydApmLog.logD(configItem.type + " gather time exceeds the maximum gather duration: "
                            + XydApm.maxSecond + ", stop gather");
                    stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
                XydApmLog.logE("FPS Monitor Exception:" + e.getLocalizedMessage());
            }
        }
    }

    private void initData() {
        mStartFrameCount = 0;
        mFrameStartTime = 0;
        droppedLowFrameCount = 0;
        droppedMiddleFrameCount = 0;
        droppedHighFrameCount = 0;
        jankFrameCount = 0;
        bigJankFrameCount = 0;
    }

    public String parseFpsArray(LinkedList<Integer> fpsArray) {
        StringBuilder tmpString = new StringBuilder("[" + fpsArray.size());
        for (int i = 0; i < fpsArray.size(); i++) {
            tmpString.append(",").append(fpsArray.get(i));
        }
        tmpString.append("]");
        String result = tmpString.toString();
        XydApmLog.logD("fps array: " + result);
        return result;
    }

    public void saveData(FpsItem fpsItem) {
        if (configItem.isEnableUpload()) {
            saveThread.write("fps", fpsItem);
        }
    }

    private int getLastThreeAverage() {
        int sum = 0;
        for (Integer frameTime : lastThreeFrame) {
            sum += frameTime;
        }
        // Divides by 3 whatever the size; once start has run, the list always holds three entries.
        return sum / 3;
    }

    /**
     * Both checks need the frame to exceed twice the recent average and differ only in the floor,
     * 125 ms here versus 83 ms for jank.
     */
    private boolean isBigJank(int frameTime, int lastThreeAverage) {
        return frameTime > lastThreeAverage * 2 && frameTime > 125;
    }

    private boolean isJank(int frameTime, int lastThreeAverage) {
        return frameTime > lastThreeAverage * 2 && frameTime > 83;
    }

}
