/*
 * Runs eco mode: one foreground run that takes a single fix and stops. The provider is network
 * location when econom_sbor_type is "10" and GPS otherwise. The first fix commits live_timestamp,
 * is stored, and starts a send pass, and then the service removes its listener and stops. A
 * disabled provider opens the provider-off screen and stops without a fix.
 */
package com.app.realtimetracker;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/**
 * Eco mode: takes one fix (network location for econom_sbor_type "10", else GPS), marks itself
 * alive in live_timestamp, stores the fix, has it sent and stops.
 */
public class Service_OneTimeGps extends Service implements LocationListener {

    private static final String Tag = "RTT_OneTimeGps";

    private SharedPreferences settings;
    private LocationManager lm;
    /**
     * Set by the first fix; removeUpdates and stopSelf take effect only after that call returns,
     * so later callbacks are turned away.
     */
    private boolean done = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.i(Tag, "onStartCommand", true);
        // This notification id differs from the full-mode and send services, so they can show at
        // the same time.
        Commons.start_foreground(this, 13381, R.string.bckg_onetimegps);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only "10" selects network location; the default "1" and any other value select GPS.
        boolean lbs = "10".equals(settings.getString("econom_sbor_type", "1"));
        String provider = lbs ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;

        if (!lm.isProviderEnabled(provider)) {
            Logger.i(Tag, provider + " is off", true);
            Intent dialogIntent = new Intent(this, Activity_GPS_LBS_off.class);
            // who is 1 for network location and 0 for GPS, so the screen can tell which one is
            // off.
            dialogIntent.putExtra("who", lbs ? 1 : 0);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogIntent);
            // Stops without a fix; the next eco run starts the service again.
            stopSelf();
        } else if (CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                lm.requestLocationUpdates(provider, 0, 0, this);
            } catch (RuntimeException e) {
                Logger.e(Tag, "", e, true);
            }
        }
        // Not sticky, so a run killed by the system is not recreated until it is started again.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(Tag, "Destroy", true);
        stopForeground(true);
        if (lm != null) {
            // lm stays null if the service is destroyed before onStartCommand.
            lm.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive before the stop takes effect are not stored again.
        if (done) {
            return;
        }
        done = true;
        Logger.i(Tag, "onLocationChanged", true);
        // The timestamp is committed before storing, so it records the moment the fix arrived
        // rather than the fix's own time.
        settings.edit().putLong("live_timestamp", System.currentTimeMillis()).commit();
        Service_Send.store_point(location);
        // Starts Service_Send for one pass, which posts every stored row, not only this fix.
        Service_Send.send_once(this);
        // Removing updates before stopSelf stops further callbacks while the service shuts down.
        lm.removeUpdates(this);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
