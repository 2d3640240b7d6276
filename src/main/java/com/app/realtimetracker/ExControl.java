/*
 * Acts as an entry point for broadcasts from outside the main screen. A Wi-Fi state action carries
 * an int command that is forwarded to Commons.ExecuteAction, which starts, stops or sends. A
 * custom-text action is stored as an event tagged with the current tracker start type.
 */
package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.app.rtt.events.Events;
import com.lib.logger.Logger;

/**
 * Runs the commands of Wi-Fi actions (com.app.rtt.wifichangestate) and records the widget's
 * custom text as event 120 (rtt_custom_param).
 */
public class ExControl extends BroadcastReceiver {

    private static final String Tag = "RTT_ExControl";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.i(Tag, "Action: " + action, true);
        if ("com.app.rtt.wifichangestate".equals(action)) {
            int command = intent.getIntExtra("command", -1);
            Logger.i(Tag, "Wi-Fi command: " + command, true);
            // A missing command extra gives -1 and is ignored; codes without a case do nothing
            // inside ExecuteAction.
            if (command >= 0)
                Commons.ExecuteAction(context, command, Tag);
        } else if ("rtt_custom_param".equals(action)) {
            // An unset start type is recorded as 0.
            int trackerType = PreferenceManager.getDefaultSharedPreferences(context).getInt("Service_start_type", 0);
            Events.makeEvent(context, trackerType, 120, intent.getStringExtra("customtext#event"));
        }
    }
}
