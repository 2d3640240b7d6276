/*
 * Keeps three broadcast receivers registered for as long as the service lives: connectivity
 * changes, power connect and disconnect, and the com.app.rtt.wifichangestate command. onCreate
 * registers them once and onDestroy unregisters the same instances, so each receiver field must
 * stay the object that was registered.
 */
package com.app.rtt.gcm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.ExControl;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Receiver_NetworkChange;
import com.app.realtimetracker.Receiver_PowerConnection;
import com.lib.logger.Logger;

/**
 * From API 26 the manifest no longer delivers connectivity, power and the Wi-Fi command
 * broadcasts, so this foreground service registers their receivers while it runs.
 */
public class WifiService extends Service {

    private static final String Tag = "RTT_WifiService";
    /**
     * The receivers are created with the service and are never replaced, which lets onDestroy
     * unregister exactly what onCreate registered.
     */
    private final BroadcastReceiver networkReceiver = new Receiver_NetworkChange();
    private final BroadcastReceiver powerReceiver = new Receiver_PowerConnection();
    private final BroadcastReceiver controlReceiver = new ExControl();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(Tag, "onCreate", true);
        Commons.start_foreground(this, 13382, R.string.bckg_wifiservice);
        register(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter power = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        power.addAction(Intent.ACTION_POWER_DISCONNECTED);
        register(powerReceiver, power);
        register(controlReceiver, new IntentFilter("com.app.rtt.wifichangestate"));
    }

    // From API 33 a receiver of the app's own broadcasts must say whether others may send to it.
    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the receivers again through onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.i(Tag, "onDestroy", true);
        // Each unregister matches a register in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(networkReceiver);
        unregisterReceiver(powerReceiver);
        unregisterReceiver(controlReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
