/*
 * Checks that SiteEventsFragment starts or stops WifiService as event preferences change. Ticking
 * pref_event_poweron starts the service, and ticking it again while the service is faked as
 * running stops it. Choosing "Stop tracker" for power_connected also starts the service, and a
 * power-connected broadcast then leads to PowerIntentService clearing restart_service. Choosing
 * "No action" again stops the service. The pick helper opens a list preference's dialog and taps
 * an entry.
 */
package com.app.rtt.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.app.rtt.gcm.WifiService;
import com.app.rtt.power.PowerIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SiteEventsFragmentTest {
    @Test
    public void tickingOrChoosingAnActionStartsAndUndoingStopsWifiService() {
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity activity = Robolectric.setupActivity(SiteEventsActivity.class);
        SiteEventsFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SiteEventsFragment) fragment = (SiteEventsFragment) f;
        Preference on = fragment.findPreference("pref_event_poweron");
        // The first tick, with the service not running, starts WifiService.
        on.performClick();
        assertEquals(WifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, WifiService.class);
        // Faking WifiService as running makes the second click stop it instead of starting it
        // again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        on.performClick();
        assertEquals(WifiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // Both checkboxes off: choosing "Stop tracker" for power connected starts WifiService,
        // whose power receiver then runs that action.
        Preference connected = fragment.findPreference("power_connected");
        // Entry 3 is "Stop tracker", and its summary must show that label.
        pick(fragment, connected, 3);
        assertEquals("Stop tracker", connected.getSummary());
        assertEquals(WifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("restart_service", true).commit();
        // A live WifiService is created so that its power receiver handles the broadcast sent
        // next.
        ServiceController<WifiService> wifi = Robolectric.buildService(WifiService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's work is expected as a started PowerIntentService; running that intent
        // must clear restart_service.
        Robolectric.buildService(PowerIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("restart_service", true));
        wifi.destroy();

        // "No action" again, with nothing else set, stops it.
        while (shadowOf(app).getNextStoppedService() != null);
        shadowOf(app).clearStartedServices();
        pick(fragment, connected, 0);
        assertEquals(WifiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Opens the list's dialog and taps the entry at index, as a user would. */
    private static void pick(SiteEventsFragment fragment, Preference list, int index) {
        list.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference dialog is looked up by the tag under which PreferenceFragmentCompat shows
        // it.
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
