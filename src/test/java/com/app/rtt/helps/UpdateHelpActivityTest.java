/*
 * Drives UpdateHelpActivity with its next button through its frames until it finishes. It also
 * checks the broadcast that each step sends.
 */
package com.app.rtt.helps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.app.realtimetracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateHelpActivityTest {

    @Test
    public void stepsThroughTheFramesAndCloses() {
        Activity help = Robolectric.setupActivity(UpdateHelpActivity.class);
        Button next = help.findViewById(R.id.next_button);
        // After the first click, frame1 is still the visible frame and frame2 is hidden.
        next.performClick();
        assertEquals(View.VISIBLE, help.findViewById(R.id.frame1).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.frame2).getVisibility());
        // Four more clicks, five in all, reach frame3, and the button then reads as the agree
        // label.
        for (int i = 0; i < 4; i++) next.performClick();
        assertEquals(View.VISIBLE, help.findViewById(R.id.frame3).getVisibility());
        assertEquals(help.getString(R.string.agree_button), next.getText().toString());
        assertFalse(help.isFinishing());
        // The sixth click finishes the activity.
        next.performClick();
        assertTrue(help.isFinishing());

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Seven broadcasts are expected in order, with actions com.app.rtt.frame0 through
        // com.app.rtt.frame6.
        assertEquals(7, sent.size());
        for (int i = 0; i < 7; i++) assertEquals("com.app.rtt.frame" + i, sent.get(i).getAction());
    }
}
