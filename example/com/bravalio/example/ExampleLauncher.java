/*
 * Drives ExampleActivity through its lifecycle and pumps the main looper until the activity flags
 * a published scene or 30 seconds pass, then destroys it so onDestroy runs.
 */
package com.bravalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part: starts ExampleActivity under Robolectric and runs its main looper until the
 * scene's report is published. Run it by name: mvn -B test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        long end = System.currentTimeMillis() + 30000;
        while (!controller.get().reportPublished && System.currentTimeMillis() < end) {
            // Robolectric runs queued main-looper work only when idled, so posted main-thread work
            // would otherwise wait; the sleep gives the worker threads time between pumps.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        controller.destroy();
    }
}
