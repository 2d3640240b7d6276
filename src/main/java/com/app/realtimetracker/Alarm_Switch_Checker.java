package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

/**
 * Fires 2 s after an eco/full switch: starts the tracker in the new mode and ends the switch.
 */
public class Alarm_Switch_Checker extends BroadcastReceiver {
    private static final String Tag = "RTT_Alarm_Switch_Checker";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(Tag, "Start tracker after switch", true);
        StartSettings startSettings = new StartSettings(context, Tag);
        startSettings.setEventParam("1");
        Commons.StartTracker(startSettings);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("switch_mode", false).commit();
        context.sendBroadcast(new Intent("com.app.rtt.ecomode"));
    }
}
