package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lib.logger.Logger;

/** Alarm receiver that sends the broadcast whose action is its "intent" extra. */
public class Alarm_Intent_Sender extends BroadcastReceiver {
    private static final String Tag = "RTT_Alarm_Intent_Sender";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("intent");
        Logger.i(Tag, "Send " + action, true);
        if (action != null) {
            context.sendBroadcast(new Intent(action));
        }
    }
}
