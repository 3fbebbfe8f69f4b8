/*
 * Starts LauncherActivity under Robolectric, waits for its background work and main-looper posts,
 * then prints what the visible view tree shows.
 */
package com.calrinix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android would, lets its work finish and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        activity.work.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the views depth first and skips a hidden view's whole subtree. Text views print their
     * text, marked " (kapalı)" when clickable but disabled; other views print their content
     * description if set.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText() + (text.isClickable() && !text.isEnabled() ? " (kapalı)" : ""));
        } else if (view.getContentDescription() != null) {
            System.out.println(view.getContentDescription());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
