package com.bravalio.platform.android.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bravalio.platform.android.config.XinydNetworkTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.bravalio.platform.android.apm.cpu.CpuItem;
import com.bravalio.platform.android.apm.fps.FpsItem;
import com.bravalio.platform.android.apm.fps.FpsMonitor;
import com.bravalio.platform.android.apm.mem.MemItem;
import com.bravalio.platform.android.apm.model.CollectItem;
import com.bravalio.platform.android.apm.model.ConfigItem;
import com.bravalio.platform.android.apm.network.NetworkInterface;
import com.bravalio.platform.android.apm.network.PingItem;
import com.bravalio.platform.android.apm.save.SaveThread;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.PlatformServer;

/** APM: FPS windows into a SaveThread, and one scene report published to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApmSceneReportTest {
    private PlatformServer stub;
    private Activity activity;
    private ApmConfig apmConfig;
    private final List<String> outcomes = new ArrayList<>();
    private final NetworkInterface networkInterface = new NetworkInterface() {
        @Override
        public void onUploadResult(int eventSeq, boolean success, String response) {
            outcomes.add(eventSeq + " " + success);
        }
    };

    @Before
    public void setUp() throws Exception {
        stub = PlatformServer.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        apmConfig = new ApmConfig();
        apmConfig.publishUrl = "http://localhost:" + stub.port() + "/v1/projects/game/topics/apm:publish";
        XydApm.playerId = "1024";
        FpsMonitor.setTargetFrameRate(30);
        battery(80, BatteryManager.BATTERY_PLUGGED_USB);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void fpsMonitorWritesOneWindowIntoTheScene() throws Exception {
        SaveThread saveThread = started(new SaveThread(activity, apmConfig, networkInterface));
        saveThread.setSceneName(System.currentTimeMillis(), "battle");
        saveThread.markLoad();
        FpsMonitor monitor = new FpsMonitor(new ConfigItem("fps", true, true), saveThread);
        monitor.start();
        // About 50 frames a second for just over a second, one of them janky and one a big jank.
        feed(monitor, 20, 16, 16, 16, 16, 100, 16, 16, 16, 200);
        monitor.stop();
        saveThread.markFin();

        JSONObject report = published(1);
        JSONArray fpsInfo = new JSONArray(report.getString("fps_info"));
        assertEquals(1, fpsInfo.length());
        assertTrue(fpsInfo.getInt(0) > 0);
        assertEquals(1, report.getInt("jank"));
        assertEquals(1, report.getInt("big_jank"));
        assertEquals("battle", report.getString("type"));
    }

    @Test
    public void markFinPublishesTheSceneReport() throws Exception {
        SaveThread saveThread = started(new SaveThread(activity, apmConfig, networkInterface));
        saveThread.setSceneName(System.currentTimeMillis() - 2000, "lobby");
        load(saveThread);
        for (int fps : new int[] {58, 60, 62}) {
            saveThread.write("fps", new FpsItem(fps, fps < 60 ? 1 : 0, 0, 0, 2, 0));
        }
        saveThread.write("cpu", new CpuItem(12, 40));
        saveThread.write("mem", new MemItem(300000));
        saveThread.write("ping", new PingItem(45));
        SaveThread.addPlayerState(1700000000L, "fighting");
        SaveThread.setPlayerInfo("{\"level\":9}");
        SaveThread.setQualityLevel(2, 1080);
        saveThread.markFin();

        JSONObject report = published(1);
        int seq = SaveThread.apmEventSeq;
        assertEquals(60, report.getDouble("fps_avg"), 1e-9);
        assertEquals(Math.sqrt(8.0 / 3), report.getDouble("fps_sigma"), 1e-9);
        assertEquals(1.0 / 3, report.getDouble("fps_drop_low"), 1e-6);
        assertEquals(6, report.getInt("jank"));
        assertEquals(1024, report.getLong("player_id"));
        assertEquals(2, report.getInt("quality_level"));
        assertEquals(80, report.getInt("power_percent"));
        assertEquals(1, report.getInt("charge_state"));
        assertEquals("fighting", new JSONArray(report.getString("player_state")).getJSONObject(0).getString("state"));
        assertEquals("[45]", report.getString("ping_info"));
        assertEquals(seq + "-" + seq, report.getString("req_id"));
        assertEquals(String.valueOf(seq), stub.published.get(0).get("seq"));
        await(() -> outcomes.contains(seq + " true"));
        assertEquals(seq, activity.getSharedPreferences("xyd_apm", Context.MODE_PRIVATE).getInt(SaveThread.APM_EVENT_SEQ, -1));
    }

    @Test
    public void shortOrEmptyScenesAreNotPublished() {
        SaveThread saveThread = started(new SaveThread(activity, apmConfig, networkInterface));
        int seq = SaveThread.apmEventSeq;
        saveThread.setSceneName(System.currentTimeMillis(), "short");
        saveThread.write("fps", new FpsItem(60, 0, 0, 0, 0, 0));
        saveThread.markFin();
        // A single cpu and a single mem sample still count as empty.
        saveThread.setSceneName(System.currentTimeMillis() - 2000, "empty");
        saveThread.write("cpu", new CpuItem(10, 20));
        saveThread.write("mem", new MemItem(1000));
        saveThread.markFin();
        assertEquals(seq, SaveThread.apmEventSeq);
    }

    @Test
    public void chargingSeenDuringTheSceneIsKept() throws Exception {
        battery(50, 0);
        SaveThread saveThread = started(new SaveThread(activity, apmConfig, networkInterface));
        saveThread.setSceneName(System.currentTimeMillis() - 2000, "charge");
        load(saveThread);
        saveThread.write("fps", new FpsItem(30, 0, 0, 0, 0, 0));
        battery(51, BatteryManager.BATTERY_PLUGGED_AC);
        battery(51, 0);
        saveThread.markFin();
        JSONObject report = published(1);
        assertEquals(50, report.getInt("power_percent"));
        assertEquals(1, report.getInt("charge_state"));
    }

    @Test
    public void dropBandAndJankRules() throws Exception {
        final List<FpsItem> windows = new ArrayList<>();
        SaveThread collector = new SaveThread(activity, apmConfig, networkInterface) {
            @Override
            public void write(String type, CollectItem collectItem) {
                windows.add((FpsItem) collectItem);
            }
        };
        FpsMonitor monitor = new FpsMonitor(new ConfigItem("fps", true, true), collector);
        monitor.start();
        // About 14 frames a second against a target of 30: the middle band (10 to 20). Jank is a
        // frame over twice the last three's average and over 83 ms: 100 is, 84 is not (average
        // 44), nor is 80; over 125 ms it is big jank instead.
        feed(monitor, 70, 16, 16, 16, 16, 100, 84, 16, 16, 16, 80, 16, 16, 16, 200);
        assertEquals(1, windows.size());
        FpsItem window = windows.get(0);
        assertEquals(0, window.dropLowFrameCount);
        assertEquals(1, window.dropMiddleFrameCount);
        assertEquals(0, window.dropHighFrameCount);
        assertEquals(1, window.jankFrameCount);
        assertEquals(1, window.bigJankFrameCount);
        assertEquals("[2,60,58]", monitor.parseFpsArray(new LinkedList<>(Arrays.asList(60, 58))));
    }

    /** Posts the frame times every intervalMs, then 16 ms frames until one window of a second has closed. */
    private static void feed(FpsMonitor monitor, int intervalMs, int... frameTimes) throws Exception {
        long end = System.currentTimeMillis() + 1000 + 2 * intervalMs;
        for (int frameTime : frameTimes) {
            monitor.postFrame(frameTime);
            Thread.sleep(intervalMs);
        }
        while (System.currentTimeMillis() < end) {
            monitor.postFrame(16);
            Thread.sleep(intervalMs);
        }
    }

    private void battery(int level, int plugged) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** markLoad, and waits until the scene start has been handled on the thread's looper. */
    private static void load(SaveThread saveThread) throws Exception {
        saveThread.markLoad();
        CountDownLatch handled = new CountDownLatch(1);
        new Handler(saveThread.getLooper()).post(handled::countDown);
        handled.await();
    }

    private static SaveThread started(SaveThread saveThread) {
        saveThread.start();
        saveThread.initHandler();
        return saveThread;
    }

    private JSONObject published(int count) throws Exception {
        await(() -> stub.published.size() == count);
        return new JSONObject(stub.published.get(count - 1).get("data"));
    }
}
