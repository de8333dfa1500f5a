/*
 * Reports the soft keyboard's height in two separate ways. An instance is a zero-width,
 * full-height popup shown over a parent view; on each layout pass it measures how much of the
 * screen lies outside its visible frame and passes any new value to one KeyboardHeightListener.
 * The static side works only on Android 11 and later: it keeps a shared list of
 * OnKeyboardChangedListener and hooks an insets listener onto the current activity's root view,
 * calling open or closed on every listed listener whenever insets are applied.
 */
package com.bravalio.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utils.XinydUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KeyboardProvider extends PopupWindow {
    private static int maxHeight = 0;

    /**
     * Shared by all callers and notified in insertion order; add does not check for duplicates, so
     * a listener added twice is called twice.
     */
    public static ArrayList<OnKeyboardChangedListener> listeners = new ArrayList<>();

    /**
     * Starts at -1 so that a first measurement of 0 is still reported.
     */
    private int oldKeyboardHeight = -1;

    /**
     * Set once any root view has been hooked and never reset in this class.
     */
    public static boolean initComplete = false;

    /**
     * Weak so a finished activity's view is not kept alive; it is compared by identity to detect a
     * new root view.
     */
    private static WeakReference<View> insetsRootView = new WeakReference<>(null);

    private Context mContext;

    public KeyboardProvider(Context context, final WindowManager windowManager, final View parentView, final KeyboardHeightListener listener) {
        super(context);

        mContext = context;
        final LinearLayout popupView = new LinearLayout(context);
        popupView.setBackgroundColor(Color.RED);
        popupView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


        ViewTreeObserver globalLayoutObserver = popupView.getViewTreeObserver();

        // Measures the visible frame on each layout pass; the hidden part of the screen is taken as the keyboard height
        globalLayoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);

                Rect rect = new Rect();
                popupView.getWindowVisibleDisplayFrame(rect);
                XinydUtils.logD("rect.top -> " + rect.top);
                XinydUtils.logD("rect.bottom -> " + rect.bottom);
                XinydUtils.logD("rect.left -> " + rect.left);
                XinydUtils.logD("rect.right -> " + rect.right);
                // Every pixel outside the visible frame is counted, not just the keyboard: with
                // heightPixels 2400, top 80 and bottom 1500, viewHeight is 1420 and keyboardHeight
                // is 980.
                int viewHeight = rect.bottom - rect.top;
                int keyboardHeight = displayMetrics.heightPixels - viewHeight;
                XinydUtils.logD("keyboard, maxHeight:" + maxHeight + ",keyboardHeight: " + keyboardHeight + ",viewHeight:" + viewHeight);

                // Repeated layout passes with the same height are dropped, so the listener hears
                // only changes.
                if (keyboardHeight == oldKeyboardHeight) {
                    XinydUtils.logD("keyboardHeight = oldKeyboardHeight,return ");
                    return;
                } else {
                    oldKeyboardHeight = keyboardHeight;
                    listener.onKeyboardHeightChanged(keyboardHeight);
                }
            }
        });

        this.setContentView(popupView);
        // ADJUST_RESIZE lets the popup's window shrink when the keyboard opens, which is what
        // changes the visible frame measured above.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Zero width keeps the popup from covering content, while full height lets its frame span
        // the screen.
        this.setWidth(0);
        this.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);

        this.setBackgroundDrawable(new ColorDrawable(Color.RED));

        // Posted so parentView has finished its current pass before the popup is shown; if showing
        // fails, the error is only printed.
        parentView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    KeyboardProvider.this.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void addKeyboardListener(OnKeyboardChangedListener listener) {
        // Below Android 11 the listener is not even added to the list, so it never receives calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            listeners.add(listener);
            // Installs one insets listener on the current activity's root view; later calls from
            // the same activity only join the list.
            View rootView = Constant.activity.getWindow().getDecorView().getRootView();
            // A different activity gets its own insets listener; a listener left on an earlier
            // root still notifies the same static list.
            if (rootView != insetsRootView.get()) {
                initComplete = true;
                insetsRootView = new WeakReference<>(rootView);
                ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                            // The navigation bar is taken off the keyboard height: an ime inset of
                            // 1000 with a navigation bar of 130 reports 870.
                            int keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                                    - insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).onKeyboardOpen(keyboardHeight);
                            }
                        } else {
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).onKeyboardClosed();
                            }
                        }
                        // Passes the insets on so the view's default inset handling still runs.
                        return ViewCompat.onApplyWindowInsets(v, insets);
                    }
                });
            }
        }
    }

    /** A screen that added a listener removes it here when it finishes. */
    public static void removeKeyboardListener(OnKeyboardChangedListener listener) {
        listeners.remove(listener);
    }

    public interface OnKeyboardChangedListener {
        void onKeyboardOpen(int keyboardHeight);

        void onKeyboardClosed();
    }

    public interface KeyboardHeightListener {
        /**
         * Receives the raw hidden height from the popup, including any bars outside the visible
         * frame.
         */
        void onKeyboardHeightChanged(int heightWithBottom);
    }
}
