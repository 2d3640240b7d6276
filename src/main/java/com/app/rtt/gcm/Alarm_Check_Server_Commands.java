package com.app.rtt.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/**
 * Alarm set at boot: fetches and runs the commands waiting on the server.
 */
public class Alarm_Check_Server_Commands extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("RTT_ServerControl", "Check server commands", true);
        Intent msgIntent = new Intent(context, GCMIntentService.class);
        msgIntent.putExtra("message", "cmd");
        CustomTools.start_service(context, msgIntent, 0);
    }
}
