package com.app.rtt.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.app.rtt.gcm.WifiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SiteEventsFragmentTest {
    @Test
    public void tickingStartsAndUntickingStopsWifiService() {
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity activity = Robolectric.setupActivity(SiteEventsActivity.class);
        SiteEventsFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SiteEventsFragment) fragment = (SiteEventsFragment) f;
        Preference on = fragment.findPreference("pref_event_poweron");
        on.performClick();
        assertEquals(WifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, WifiService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        on.performClick();
        assertEquals(WifiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
