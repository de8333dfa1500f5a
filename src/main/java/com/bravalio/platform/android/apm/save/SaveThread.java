/*
 * Collects monitor samples for one scene on a HandlerThread and packs them into a single JSON
 * upload. Monitors call write to append fps, cpu, memory and ping values to per-type JSONArrays,
 * while static setters and addPlayerState record player, quality and state data shared by all
 * instances. initHandler must run after the thread is started, because it binds mHandler to this
 * thread's Looper. markLoad then posts a START message that reads battery level and charge state.
 * markFin stamps the end time, packages and clears everything on the calling thread, and posts the
 * JSON to UploadHandler on this thread.
 */
package com.bravalio.platform.android.apm.save;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.bravalio.platform.android.apm.ApmConfig;
import com.bravalio.platform.android.apm.DeviceUtils;
import com.bravalio.platform.android.apm.SharedPreferencesUtils;
import com.bravalio.platform.android.apm.XydApm;
import com.bravalio.platform.android.apm.XydApmLog;
import com.bravalio.platform.android.apm.battery.BatteryUtil;
import com.bravalio.platform.android.apm.battery.ChargeChangedListener;
import com.bravalio.platform.android.apm.cpu.CpuItem;
import com.bravalio.platform.android.apm.fps.FpsItem;
import com.bravalio.platform.android.apm.fps.FpsMonitor;
import com.bravalio.platform.android.apm.mem.MemItem;
import com.bravalio.platform.android.apm.mem.MemMonitor;
import com.bravalio.platform.android.apm.model.CollectItem;
import com.bravalio.platform.android.apm.network.NetworkInterface;
import com.bravalio.platform.android.apm.network.PingItem;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveThread extends HandlerThread {

    private final Context mContext;
    private final ApmConfig apmConfig;
    private final BatteryUtil batteryUtil;
    /**
     * Static, and replaced by clearData after every package, so states added through
     * addPlayerState go with whichever scene is packaged next.
     */
    private static JSONArray playerStateArray = new JSONArray();

    /**
     * Set while packageData runs, so write drops incoming samples instead of mixing them into the
     * package being built; volatile so that writers on other threads see the change.
     */
    private volatile boolean isPackaging = false;

    /**
     * Keeps whole FpsItem objects for the averages and drop ratios, while fpsInfo keeps only their
     * fps values as the raw series.
     */
    private LinkedList<CollectItem> fpsList = new LinkedList<>();
    JSONArray totalUsedCpuInfo = new JSONArray();
    JSONArray appUsedCpuInfo = new JSONArray();
    JSONArray appUsedMemoryInfo = new JSONArray();
    JSONArray fpsInfo = new JSONArray();
    JSONArray pingInfo = new JSONArray();

    private static int qualityLevel;
    private static int resolution;
    private static String playerInfo;
    Boolean isRunning = false;
    private String sceneName = "";
    private long startTimeMills;
    private long endTimeMills;

    Handler mHandler;
    /**
     * Message codes for mHandler; handleMessage acts on START and UPLOAD.
     */
    private static final int START = 0;
    private static final int WRITE = 1;
    private static final int UPLOAD = 2;
    private static final int END = 3;

    UploadHandler uploadHandler;
    private long uploadInterval;

    /**
     * Stays -1 until a START message reads the real capacity, so a package built without markLoad
     * reports -1 as powerPercent.
     */
    private int startBatteryCapacity = -1;
    private int chargeState;
    private int endBatteryCapacity;

    public SaveThread(Context mContext, ApmConfig apmConfig, NetworkInterface networkInterface) {
        super("SaveThread");
        this.apmConfig = apmConfig;
        this.mContext = mContext;
        SharedPreferencesUtils.init(mContext);
        this.batteryUtil = new BatteryUtil();
        // The listener only ever sets chargeState to 1, so a charge seen during a scene stays
        // recorded until the next START reads the state again.
        batteryUtil.register(mContext, new ChargeChangedListener() {
            @Override
            public void changed(int chargeState) {
                if (chargeState == 1) {
                    SaveThread.this.chargeState = 1;
                }
            }
        });
        // Initial value only; each START message overwrites it with a fresh reading.
        this.chargeState = this.batteryUtil.getCurrConnectState();

        this.uploadHandler = new UploadHandler(apmConfig, this, networkInterface);
        uploadInterval = apmConfig.periodTimerSecond;
    }

    /**
     * 添加玩家状态的采集
     * @param timestamp 时间
     * @param state 状态
     */
    public static void addPlayerState(long timestamp, String state) {
        // Appends a {timestamp, state} object to the shared array; if building it fails, the error
        // is printed and the state is dropped.
        try {
            JSONObject item = new JSONObject();
            item.put("timestamp", timestamp);
            item.put("state", state);
            playerStateArray.put(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String packageData() {
        String data = "";
        XydApmLog.logD("start upload data, package update data");
        // 打包数据，并清空所有采集列表
        SceneData sceneData = new SceneData();
        try {
            isPackaging = true;
            sceneData.platformId = XydApm.platformId;
            long playerId = 0;
            try {
                // A playerId that does not parse as a long is sent as 0.
                playerId = Long.parseLong(XydApm.playerId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sceneData.playerId = playerId;
            sceneData.deviceId = XydApm.deviceId;
            sceneData.type = this.sceneName;
            sceneData.deviceType = DeviceUtils.getDeviceType();
            sceneData.gpuType = XydApm.gpuType;
            sceneData.cpuType = XydApm.cpuType;
            sceneData.osType = "android";
            sceneData.appVersion = DeviceUtils.getVersionName(mContext);
            sceneData.sdkVersion = XydApm.XYD_APM_VERSION;
            sceneData.playerInfo = playerInfo;
            sceneData.playerState = playerStateArray.toString();

            sceneData.targetFps = FpsMonitor.targetFrameRate;
            sceneData.qualityLevel = qualityLevel;
            sceneData.resolution = resolution;
            sceneData.memoryTotal = MemMonitor.memSysTotal;

            // FPS statistics are filled only when at least one window was recorded, which also
            // keeps the averages from dividing by zero.
            if (fpsList.size() != 0) {
                sceneData.fpsAvg = calculateAverageFps(fpsList);
                sceneData.fpsSigma = calculateSigma(fpsList, sceneData.fpsAvg);

                FpsItem fpsData = calculateFpsData(fpsList);
                // Each window flags at most one band, so these give the share of windows per band;
                // e.g. 3 low flags over 10 windows gives 0.3.
                sceneData.fpsDropLow = (float) fpsData.dropLowFrameCount / fpsList.size();
                sceneData.fpsDropMid = (float) fpsData.dropMiddleFrameCount / fpsList.size();
                sceneData.fpsDropHigh = (float) fpsData.dropHighFrameCount / fpsList.size();

                sceneData.jank = fpsData.jankFrameCount;
                sceneData.bigJank = fpsData.bigJankFrameCount;
            }
            // Start and end times are sent in whole seconds, while timestampMillis stays in
            // milliseconds.
            sceneData.startTime = startTimeMills/1000;
            sceneData.endTime = endTimeMills/1000;
            sceneData.timestampMillis = System.currentTimeMillis();

            sceneData.powerPercent = this.startBatteryCapacity;
            sceneData.chargeState = this.chargeState;

            // A scene shorter than one second, or one with no fps windows and at most one memory
            // and one cpu sample, leaves data as the empty string, which markFin treats as nothing
            // to upload.
            if (endTimeMills - startTimeMills < 1000) {
                XydApmLog.logE("gather time is less than 1s, stop upload.");
            } else if (fpsList.size() == 0 && appUsedMemoryInfo.length() <= 1 && appUsedCpuInfo.length() <= 1) {
                XydApmLog.logE("gather data is empty, stop upload.");
            } else {
                // The sequence is raised and saved only for packages that will be sent; e.g. seq 4
                // becomes 5 and reqId becomes "5-5".
                increaseApmEventSeq();
                // 当前生效的seq/当前数据包seq
                sceneData.reqId = apmEventSeq + "-" + apmEventSeq;
                JSONObject sceneJson = sceneData.toJson();
                try {
                    sceneJson.put("app_used_memory_info", this.appUsedMemoryInfo.toString());
                    sceneJson.put("app_used_cpu_info", this.appUsedCpuInfo.toString());
                    sceneJson.put("total_used_cpu_info", this.totalUsedCpuInfo.toString());
                    sceneJson.put("fps_info", this.fpsInfo.toString());
                    sceneJson.put("ping_info", this.pingInfo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                XydApmLog.logD("sceneJson: " + sceneJson);
                data = sceneJson.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            XydApmLog.logE("SaveThread Exception: " + e.getLocalizedMessage());
        } finally {
            // Runs even when nothing is sent, so samples from a skipped or failed package are
            // discarded; resetting endTimeMills lets the next endMonitor record a new end time.
            clearData();
            isPackaging = false;
        }
        return  data;
    }

    private void clearData() {
        this.fpsList.clear();
        playerStateArray = new JSONArray();
        this.totalUsedCpuInfo = new JSONArray();
        this.appUsedCpuInfo = new JSONArray();
        this.appUsedMemoryInfo = new JSONArray();
        this.fpsInfo = new JSONArray();
        this.pingInfo = new JSONArray();
        this.endTimeMills = 0;
    }

    /**
     * Sums the per-window flags and jank counts into one FpsItem whose fps is 0; every entry must
     * be an FpsItem or the cast throws.
     */
    private FpsItem calculateFpsData(LinkedList<CollectItem> fpsArray) {
        int dropLowFrameCount = 0;
        int dropMiddleFrameCount = 0;
        int dropHighFrameCount = 0;
        int jankFrameCount = 0;
        int bigJankFrameCount = 0;
        for (int i = 0; i < fpsArray.size(); i++) {
            FpsItem fpsItem = (FpsItem) fpsArray.get(i);
            dropLowFrameCount += fpsItem.dropLowFrameCount;
            dropMiddleFrameCount += fpsItem.dropMiddleFrameCount;
            dropHighFrameCount += fpsItem.dropHighFrameCount;
            jankFrameCount += fpsItem.jankFrameCount;
            bigJankFrameCount += fpsItem.bigJankFrameCount;
        }
        return new FpsItem(0, dropLowFrameCount, dropMiddleFrameCount, dropHighFrameCount, jankFrameCount, bigJankFrameCount);
    }

    private double calculateAverageFps(LinkedList<CollectItem> fpsArray) {
        double sum = 0;
        for (int i = 0; i < fpsArray.size(); i++) {
            FpsItem fpsItem = (FpsItem) fpsArray.get(i);
            sum += fpsItem.fps;
        }
        return sum / fpsArray.size();
    }

    /**
     * Population standard deviation (divides by n): fps 50 and 60 with average 55 give sqrt((25 +
     * 25) / 2) = 5.
     */
    private double calculateSigma(LinkedList<CollectItem> fpsArray, double average) {
        double tmp = 0;
        for (int i = 0; i < fpsArray.size(); i++) {
            FpsItem fpsItem = (FpsItem) fpsArray.get(i);
            tmp += Math.pow(fpsItem.fps - average, 2);
        }
        return Math.sqrt(tmp / fpsArray.size());
    }

    /**
     * 重置
     */
    public void markLoad() {
        // Needs mHandler from initHandler; the battery reading happens later on this thread, not
        // on the caller's.
        Message msg = Message.obtain();
        msg.what = START;
        mHandler.sendMessage(msg);
    }

    /**
     * 标记完成，并发布数据
     */
    public void markFin() {
        // Packaging runs on the caller's thread; only the upload is handed to this thread, with
        // the data in obj and the sequence in arg1.
        endMonitor();
        String tmpDataStr = packageData();
        if (!TextUtils.isEmpty(tmpDataStr)) {
            Message msg = new Message();
            msg.obj = tmpDataStr;
            msg.arg1 = apmEventSeq;
            msg.what = UPLOAD;
            mHandler.sendMessage(msg);
        }
    }

    public void write(String type, CollectItem collectItem) {
        XydApmLog.logD("type: " + type + ", collectItem: " + collectItem);
        // Samples that arrive while a package is being built are discarded, not queued.
        if (isPackaging) {
            XydApmLog.logE("packaging data，stop write data.");
            return;
        }
        // The type string decides the cast: an unknown type is ignored, and an item of the wrong
        // class throws ClassCastException.
        switch (type) {
            case "fps":
                FpsItem fpsItem = (FpsItem) collectItem;
                this.fpsList.add(collectItem);
                this.fpsInfo.put(fpsItem.fps);
                break;
            case "cpu":
                CpuItem cpuItem = (CpuItem) collectItem;
                this.appUsedCpuInfo.put(cpuItem.appCpuRate);
                this.totalUsedCpuInfo.put(cpuItem.sysCpuRate);
                break;
            case "mem":
                MemItem memItem = (MemItem) collectItem;
                this.appUsedMemoryInfo.put(memItem.memoryAppUsed);
                break;
            case "ping":
                PingItem pingItem = (PingItem) collectItem;
                this.pingInfo.put(pingItem.pingDelay);
                break;
        }
    }

    public void setSceneName(long startTime, String sceneName) {
        this.sceneName = sceneName;
        // Kept in milliseconds; packageData divides it by 1000 and uses it for the one-second
        // minimum check.
        startTimeMills = startTime;
    }

    public void initHandler() {
        // getLooper needs this thread to be started, so call this after start(); markLoad and
        // markFin both depend on mHandler.
        mHandler = new Handler(this.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START:
                        isRunning = true;
                        startBatteryCapacity = batteryUtil.getBatteryCapacity(mContext);
                        chargeState = batteryUtil.getCurrConnectState();
                        break;
                    case UPLOAD:
                        String dataStr = (String) msg.obj;
                        int eventSeq = msg.arg1;
                        uploadHandler.uploadToPubSub(dataStr,eventSeq);
                        break;
                }
            }
        };
    }

    /**
     * 设置playerInfo 新增内容
     * @param playerInfoJson
     */
    public static void setPlayerInfo(String playerInfoJson) {
        playerInfo = playerInfoJson;
    }

    /**
     * 处理画质相关数据
     * @param resolution 游戏的分辨率
     * @param qualityLevel 场景配置的画质等级
     */
    public static void setQualityLevel(int qualityLevel, int resolution) {
        SaveThread.qualityLevel = qualityLevel;
        SaveThread.resolution = resolution;
    }

    public void endMonitor() {
        this.isRunning = false;
        // Only the first call after clearData records the end time, so FpsMonitor.stop followed by
        // markFin keeps the earlier time.
        if (endTimeMills == 0) {
            endTimeMills = System.currentTimeMillis();
        }
    }

    private void increaseApmEventSeq() {
        // Pre-increments the shared counter and stores the new value under APM_EVENT_SEQ in
        // SharedPreferences.
        SharedPreferencesUtils.saveIntValue(APM_EVENT_SEQ, ++apmEventSeq);
    }

    /**
     * Static and starting at 0 here; every instance shares it, and markFin sends its value with
     * each upload.
     */
    public static int apmEventSeq = 0;
    public static final String APM_EVENT_SEQ = "APM_EVENT_SEQ";
}
