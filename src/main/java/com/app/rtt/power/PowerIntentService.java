/*
 * Chooses the connected or disconnected branch by the intent action and reads that branch's event
 * switch and action code from the default preferences. Any other action skips both steps but still
 * completes the wake lock.
 */
package com.app.rtt.power;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Receiver_PowerConnection;
import com.app.rtt.events.Events;
import com.lib.logger.Logger;

/**
 * Handles the power broadcast that Receiver_PowerConnection forwards under a wake lock: records
 * event 110/111 when enabled, runs the chosen action, then releases the wake lock.
 */
public class PowerIntentService extends Service {

    private static final String Tag = "RTT_PowerService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService from API 26.
        Commons.start_foreground(this, 13383, R.string.bckg_power);
        // A null intent has nothing to handle or release, so only the stop steps run.
        if (intent != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            int trackerType = settings.getInt("Service_start_type", 0);
            boolean connected = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
            if (connected || Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                Logger.i(Tag, "Power " + (connected ? "connected" : "disconnected"), true);
                if (settings.getBoolean(connected ? "pref_event_poweron" : "pref_event_poweroff", false))
                    Events.makeEvent(this, trackerType, connected ? 110 : 111, "0");
                // The list value is the action code plus one; "0" means no action.
                String action = settings.getString(connected ? "power_connected" : "power_disconnected", "0");
                try {
                    int code = Integer.parseInt(action);
                    // For example, "3" runs action 2, while "0" or a negative value runs nothing
                    // and a non-number is only logged.
                    if (code > 0)
                        Commons.ExecuteAction(this, code - 1, Tag);
                } catch (NumberFormatException e) {
                    Logger.e(Tag, "Wrong power action: " + action, true);
                }
            }
            // Released after both branches and for unknown actions, so the wake lock from
            // Receiver_PowerConnection is freed once the work is done.
            Receiver_PowerConnection.completeWakefulIntent(intent);
        }
        // From API 26 the service leaves the foreground and removes its notification before
        // stopping itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
