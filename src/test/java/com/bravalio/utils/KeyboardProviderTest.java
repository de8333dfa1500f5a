package com.bravalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;

import com.bravalio.platform.android.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardProviderTest {

    @Test
    public void popupReportsEachChangeOfTheKeyboardHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> heights = new ArrayList<>();
        KeyboardProvider provider = new KeyboardProvider(activity, activity.getWindowManager(),
                activity.findViewById(android.R.id.content), new KeyboardProvider.KeyboardHeightListener() {
                    @Override
                    public void onKeyboardHeightChanged(int heightWithBottom) {
                        heights.add(heightWithBottom);
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(provider.isShowing());
        // The visible frame is the whole display here: no keyboard.
        assertEquals(1, heights.size());
        assertEquals(0, (int) heights.get(0));

        provider.getContentView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heights.size());
    }

    @Test
    public void insetsTellEveryListenerOfOpenAndClose() {
        Constant.activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        KeyboardProvider.OnKeyboardChangedListener first = listener("a", events);
        KeyboardProvider.addKeyboardListener(first);
        KeyboardProvider.addKeyboardListener(listener("b", events));
        View decorView = Constant.activity.getWindow().getDecorView();
        decorView.dispatchApplyWindowInsets(insets(true));
        decorView.dispatchApplyWindowInsets(insets(false));
        assertEquals("[a open 970, b open 970, a closed, b closed]", events.toString());

        // A listener added from a new activity hooks its window; a removed listener hears no more.
        events.clear();
        Constant.activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardProvider.removeKeyboardListener(first);
        KeyboardProvider.addKeyboardListener(listener("c", events));
        Constant.activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets(true));
        assertEquals("[b open 970, c open 970]", events.toString());
    }

    private static KeyboardProvider.OnKeyboardChangedListener listener(final String name, final List<String> events) {
        return new KeyboardProvider.OnKeyboardChangedListener() {
            @Override
            public void onKeyboardOpen(int keyboardHeight) {
                events.add(name + " open " + keyboardHeight);
            }

            @Override
            public void onKeyboardClosed() {
                events.add(name + " closed");
            }
        };
    }

    private static WindowInsets insets(boolean keyboardShown) {
        return new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboardShown ? 1100 : 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 130))
                .setVisible(WindowInsets.Type.ime(), keyboardShown).build();
    }
}
