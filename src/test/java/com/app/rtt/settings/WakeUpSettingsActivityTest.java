/*
 * Robolectric tests of the wake-up settings screen: a seekbar in tenths stored as the float
 * preference pref_brightness, a test button that applies that brightness to the window for one
 * second, and an empty screen that applies it on start and must leave the system screen-off
 * timeout alone when closed early.
 */
package com.app.rtt.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Activity_EmptyScreen;
import com.app.realtimetracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WakeUpSettingsActivityTest {

    @Test
    public void seekbarSavesTenthsAndTheTestButtonAppliesThemForASecond() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putFloat("pref_brightness", 0.7f).commit();
        Activity screen = Robolectric.setupActivity(WakeUpSettingsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The stored 0.7 is shown as progress 7, so the bar counts tenths of full brightness.
        assertEquals(7, seekBar.getProgress());
        assertEquals("0.7", ((TextView) screen.findViewById(R.id.brightness_val)).getText().toString());

        // After the bar moves, the summary of pref_brightness is changed from the settings
        // fragment and a second of queued work runs; the bar must not jump back to an older value.
        seekBar.setProgress(3);
        ((PreferenceFragmentCompat) ((AppCompatActivity) screen).getSupportFragmentManager().getFragments().get(0))
                .findPreference("pref_brightness").setSummary("bound again");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, seekBar.getProgress());
        assertEquals(0.3f, prefs.getFloat("pref_brightness", 0), 0);
        seekBar.setProgress(0);
        // Progress 0 is saved as 0.01, not 0, so the lowest setting still stores a positive
        // brightness.
        assertEquals(0.01f, prefs.getFloat("pref_brightness", 0), 0);

        // The window brightness before the click is kept, because the button must restore exactly
        // this value once its second is over.
        float before = screen.getWindow().getAttributes().screenBrightness;
        screen.findViewById(R.id.brightness_test).performClick();
        assertEquals(0.01f, screen.getWindow().getAttributes().screenBrightness, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before, screen.getWindow().getAttributes().screenBrightness, 0);

        // A freshly started empty screen takes the saved 0.01 as its window brightness.
        Activity empty = Robolectric.setupActivity(Activity_EmptyScreen.class);
        assertEquals(0.01f, empty.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void emptyScreenLeftBeforeTheDelayKeepsTheScreenTimeout() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        // The empty screen is destroyed right after setup; three seconds of queued main-thread
        // work then run, and the timeout set above must still read 30000.
        Robolectric.buildActivity(Activity_EmptyScreen.class).setup().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(30000, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }
}
