package com.app.rtt.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.realtimetracker.R;

/**
 * Editor of the alert SMS text, opened from the main menu.
 */
public class Activity_Settings_SMS extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        SosSettingsActivity.init_host(this, save, new SmsEditFragment(), R.string.settings_title_sms);
    }
}
