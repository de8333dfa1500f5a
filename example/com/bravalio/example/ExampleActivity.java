/*
 * Sets the SDK's shared state to one platform URL, then runs three things at once. It sends a
 * signed echo request on a worker thread. It runs one APM scene, fed by a simulated render thread,
 * whose report upload ends in a callback. It also tracks the keyboard height on the content view.
 * The reportPublished flag is the only state the host reads back, and it flips when the upload
 * callback runs, whether or not the publish succeeded.
 */
package com.bravalio.example;

import android.app.Activity;
import android.os.Bundle;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.apm.ApmConfig;
import com.bravalio.platform.android.apm.XydApm;
import com.bravalio.platform.android.apm.fps.FpsMonitor;
import com.bravalio.platform.android.apm.model.ConfigItem;
import com.bravalio.platform.android.apm.network.NetworkInterface;
import com.bravalio.platform.android.apm.save.SaveThread;
import com.bravalio.platform.android.config.XinydConfig;
import com.bravalio.platform.android.config.XinydNetwork;
import com.bravalio.utils.KeyboardProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A game's use of the library: it points the platform at the server named by the system property
 * "example.platform" (the stand-in in stubs/ on this machine by default), asks the platform, runs
 * one APM scene and tracks the keyboard.
 */
public class ExampleActivity extends Activity {
    /**
     * Written on whatever thread runs onUploadResult and polled by ExampleLauncher's test thread;
     * volatile makes that write visible there without locking.
     */
    public volatile boolean reportPublished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default ends in "/", so the paths appended below, "resolve" and "v1/projects/...",
        // form valid URLs.
        final String platform = System.getProperty("example.platform", "http://localhost:8090/");
        // Constant must be filled before the first SDK call, since every SDK class reads these
        // static fields directly.
        Constant.activity = this;
        Constant.gameID = 7;
        Constant.deviceID = "example-device";
        Constant.platformName = "example";
        // All three platform URL fields name the same server, so moving between them reaches the
        // same place.
        Constant.platformURL = Constant.origPlatformURL = Constant.balancePlatformURL = platform;
        Constant.dnsResolverURL = platform + "resolve";
        // The key must equal Constant.platformName. The ArrayList copy is mutable, whereas
        // Collections.singletonList rejects changes.
        XinydConfig.platformMap.put("example", new ArrayList<>(Collections.singletonList(platform)));
        XydApm.playerId = "1001";
        XydApm.deviceId = "example-device";

        XinydNetwork.phpServerCanRetry();
        // Keeps the blocking platform request off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> payload = new HashMap<>();
                payload.put("hello", "platform");
                System.out.println("platform answered: " + XinydNetwork.makeApiRequestLoadBalance(payload, "echo"));
            }
        }).start();

        ApmConfig apmConfig = new ApmConfig();
        apmConfig.publishUrl = platform + "v1/projects/example/topics/apm:publish";
        final SaveThread saveThread = new SaveThread(this, apmConfig, new NetworkInterface() {
            @Override
            public void onUploadResult(int eventSeq, boolean success, String response) {
                System.out.println("scene report " + eventSeq + " published: " + success + ", " + response);
                // Set for a failed upload as well as a successful one, so the host stops waiting
                // either way.
                reportPublished = true;
            }
        });
        saveThread.start();
        saveThread.initHandler();
        saveThread.setSceneName(System.currentTimeMillis(), "example");
        saveThread.markLoad();
        // Gathering and uploading are both switched on for this FPS monitor.
        final FpsMonitor fpsMonitor = new FpsMonitor(new ConfigItem("fps", true, true), saveThread);
        fpsMonitor.start();
        // The game's render thread: about 60 frames a second for a little over a second.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 70 frames at 16 ms each take about 1.12 s, which is roughly 62 frames a
                    // second.
                    for (int frame = 0; frame < 70; frame++) {
                        fpsMonitor.postFrame(16);
                        Thread.sleep(16);
                    }
                } catch (InterruptedException e) {
                    // An interrupt returns early, so neither fpsMonitor.stop nor
                    // saveThread.markFin runs for this scene.
                    return;
                }
                fpsMonitor.stop();
                saveThread.markFin();
            }
        }).start();

        // The provider is not stored; it lives only as long as what it registers with keeps it.
        new KeyboardProvider(this, getWindowManager(), findViewById(android.R.id.content),
                new KeyboardProvider.KeyboardHeightListener() {
                    @Override
                    public void onKeyboardHeightChanged(int heightWithBottom) {
                        System.out.println("keyboard height: " + heightWithBottom);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Read after the echo request has had time to run, when the server may have cleared the
        // flag.
        System.out.println("retry after time-outs: " + Constant.networkRetry);
        super.onDestroy();
    }
}
