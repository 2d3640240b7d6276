/*
 * Runs full mode: a sticky foreground service that asks for every GPS fix. Each fix commits
 * live_timestamp, is stored through Service_Send.store_point, and triggers Service_Send.send_once
 * only once the event-10 send time has passed since the last send. It is started by StartTracker,
 * stopped by StopTracker, and releases the location listener in onDestroy.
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
 * Full mode: takes every GPS fix, marks itself alive in live_timestamp, stores the fix and starts
 * Service_Send once the send time of event 10 has passed since the last send.
 */
public class Service_AllTimeGps extends Service implements LocationListener {

    private static final String Tag = "RTT_AllTimeGps";

    private SharedPreferences settings;
    private LocationManager lm;
    // 0 sends the first fix at once.
    private long last_send = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.i(Tag, "onStartCommand", true);
        // Foreground comes first, because from Android O a started service has to enter the
        // foreground soon after starting.
        Commons.start_foreground(this, 13377, R.string.bckg_alltimegps);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // With GPS off, the GPS-off screen is opened with who 0, but updates are still requested
        // below so fixes flow once GPS comes back.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            onProviderDisabled(LocationManager.GPS_PROVIDER);
        }
        // Without fine location permission no updates are requested and no fix ever arrives.
        if (CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                // The same listener again only renews its request.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            } catch (RuntimeException e) {
                Logger.e(Tag, "", e, true);
            }
        }
        // Sticky, so the system recreates the service after killing it; a restart may pass a null
        // intent, which this method never reads.
        return Service.START_STICKY;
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
            // lm is null when the service is destroyed before onStartCommand has run.
            lm.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        long now = System.currentTimeMillis();
        Logger.i(Tag, "onLocationChanged", true);
        // Committed on every fix, so live_timestamp always holds the time of the last fix.
        settings.edit().putLong("live_timestamp", now).commit();
        Service_Send.store_point(location);
        // With a send time of 60: the first fix finds last_send 0 and sends, a fix 30 s later only
        // stores, and a fix at 60 s sends again. last_send lives only in this instance, so a
        // restarted service sends its first fix at once.
        if (now - last_send >= Commons.GetSendTime(this, settings, "10") * 1000L) {
            last_send = now;
            Service_Send.send_once(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.i(Tag, "GPS is off", true);
        Intent dialogIntent = new Intent(this, Activity_GPS_LBS_off.class);
        dialogIntent.putExtra("who", 0);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The new-task flag is required to start an activity from a service.
        startActivity(dialogIntent);
    }
}
