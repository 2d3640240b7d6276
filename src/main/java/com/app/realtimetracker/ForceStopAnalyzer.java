package com.app.realtimetracker;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/** Tells Job_OneTimeGpsChecker what state the eco mode service is in. */
public class ForceStopAnalyzer {

    /**
     * 3: Service_OneTimeGps is not running; 2: it runs but live_timestamp is older than the send
     * time of event 310; 1: it runs and is alive.
     */
    public static int get_eco_state(Context context) {
        if (!Service_Manager.isServiceRunning(context, context.getPackageName(), "com.app.realtimetracker.Service_OneTimeGps")) {
            return 3;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        long age = System.currentTimeMillis() - settings.getLong("live_timestamp", 0);
        return age > Commons.GetSendTime(context, settings, "310") * 1000L ? 2 : 1;
    }
}
