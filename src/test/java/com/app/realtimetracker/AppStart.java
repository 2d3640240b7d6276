/*
 * Opens the launcher activity under Robolectric and walks its view tree depth first, printing each
 * visible button's text, each non-empty text, and the content description of each clickable image.
 */
package com.app.realtimetracker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Robolectric, the app's host here, opens the launcher
 * screen, and this prints the texts and buttons it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void show() {
        Activity activity = Robolectric.setupActivity(Activity_RealTimeTracker.class);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so nothing inside a
        // hidden group prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is tested before TextView because Button extends TextView; in the other order,
        // buttons would print without their marker.
        if (view instanceof Button) {
            System.out.println("[button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && view.isClickable()) {
            System.out.println("[image button] " + view.getContentDescription());
        } else if (view instanceof ViewGroup) {
            // Only ViewGroups are descended into, and their children are visited in index order,
            // so the output follows the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
