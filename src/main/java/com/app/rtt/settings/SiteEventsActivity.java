/*
 * Opens SiteEventsFragment in the shared settings host with its own title; after a recreation,
 * init_host leaves the restored fragment in place.
 */
package com.app.rtt.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.realtimetracker.R;

/**
 * Power connected and disconnected events.
 */
public class SiteEventsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        SosSettingsActivity.init_host(this, save, new SiteEventsFragment(), R.string.settings_title_siteevents);
    }
}
