/*
 * Sends rows from the local database to the server. Every start calls start_pass, and so does the
 * "inet_connected_intent" broadcast, which is registered for the whole life of the instance.
 * start_pass runs one background thread at a time. The thread loops over send_all, which sends the
 * points table and then the events table through send_table, one post per row. A start that
 * arrives during a pass is merged into a single follow-up pass. store_point and send_once are the
 * entry points that the GPS services use.
 */
package com.app.realtimetracker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the stored points and events to the server, oldest first, one post a row. An answer
 * "1000" removes the row; any other answer ends the pass and sets send_failed, which a full pass
 * clears. "inet_connected_intent" runs a new pass. With the extra stopself the service stops after
 * a pass.
 */
public class Service_Send extends Service {

    private static final String Tag = "RTT_Service_Send";
    private static final String URL = "https://tracker-service.example/rtt_data.php";

    private SharedPreferences settings;
    /**
     * Set from the latest start intent and read by the pass thread only after its last pass, so
     * the most recent start decides whether the service stops.
     */
    private boolean stopself = false;
    // Starts asked for while no pass has taken them up: a start during a pass runs one more.
    private int requests = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per instance in onCreate and unregistered in onDestroy, so each restart
        // of the service gets a new registration.
        IntentFilter filter = new IntentFilter("inet_connected_intent");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(inetReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(inetReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Commons.start_foreground(this, 13379, R.string.bckg_send);
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A null intent gives false, so such a run does not stop itself.
        stopself = intent != null && intent.getBooleanExtra("stopself", false);
        Logger.i(Tag, "onStartCommand stopself = " + stopself, true);
        start_pass();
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
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch keeps onDestroy from failing then.
            unregisterReceiver(inetReceiver);
        } catch (RuntimeException e) {
            Logger.e(Tag, "", e, true);
        }
    }

    private final BroadcastReceiver inetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(Tag, "Internet is back. Send again", true);
            start_pass();
        }
    };

    private void start_pass() {
        synchronized (this) {
            // Worked case: the first call moves requests from 0 to 1 and starts the thread. A call
            // during the pass moves it to 2 and returns. After a successful pass requests is above
            // 1, so again is true and requests drops back to 1. A second pass with no new calls
            // sets it to 0 and the thread ends.
            if (requests++ > 0) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean again;
                do {
                    boolean ok = send_all();
                    synchronized (Service_Send.this) {
                        // A failed pass ends the loop and resets requests to 0 even if starts came
                        // in meanwhile, so those starts do not cause another pass.
                        again = ok && requests > 1;
                        requests = again ? 1 : 0;
                    }
                } while (again);
                // stopSelf is posted to the main thread, where service life-cycle calls run.
                if (stopself) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            stopForeground(true);
                            stopSelf();
                        }
                    });
                }
            }
        }).start();
    }

    private boolean send_all() {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        boolean ok;
        try {
            // The && sends events only after every point has gone through; a failed point leaves
            // the events for a later pass.
            ok = send_table(db, "points", "time, lat, lng", new String[]{"time", "lat", "lng"})
                    && send_table(db, "events", "time, code, param", new String[]{"time", "event", "param"});
        } finally {
            // Matches openDatabase in every outcome, including exceptions thrown by the posts.
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
        Logger.i(Tag, "Pass done, ok = " + ok, true);
        // send_failed ends up true after a failed pass and false after a full pass.
        settings.edit().putBoolean("send_failed", !ok).commit();
        return ok;
    }

    // Posts the rows of one table, the oldest first, until it is empty or a post fails.
    private boolean send_table(SQLiteDatabase db, String table, String columns, String[] names) {
        // An unset pref_imei is sent as an empty string.
        String imei = settings.getString("pref_imei", "");
        while (true) {
            Map<String, String> params = new HashMap<>();
            params.put("imei", imei);
            String id;
            // Fetches only the row with the smallest _id, which is the oldest; it is read again on
            // each loop turn after the previous row is deleted.
            Cursor c = db.rawQuery("SELECT _id, " + columns + " FROM " + table + " ORDER BY _id LIMIT 1", null);
            try {
                if (!c.moveToFirst()) {
                    return true;
                }
                id = c.getString(0);
                for (int i = 0; i < names.length; i++) {
                    // Column i+1 skips _id at index 0; for events, the code column is sent under
                    // the name "event".
                    params.put(names[i], c.getString(i + 1));
                }
            } finally {
                c.close();
            }
            String answer = HttpTools.get_https_post_response(this, URL, params);
            // A null answer, or any text other than "1000" after trimming, stops this table and
            // the whole pass while the row is kept.
            if (answer == null || !answer.trim().equals("1000")) {
                Logger.e(Tag, "Send failed: " + answer, true);
                return false;
            }
            // The row is deleted only after "1000", so a row without that answer is sent again on
            // a later pass.
            db.delete(table, "_id = ?", new String[]{id});
        }
    }

    /** Stores one fix in the points table (the fix time in ms). */
    static void store_point(Location location) {
        ContentValues cv = new ContentValues();
        cv.put("lat", location.getLatitude());
        cv.put("lng", location.getLongitude());
        // The fix's own time in milliseconds is stored, not the time it was received.
        cv.put("time", location.getTime());
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            db.insert("points", null, cv);
        } finally {
            // Matches openDatabase even if the insert throws.
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    /** Starts Service_Send for one pass that ends with the service stopping. */
    static void send_once(Context context) {
        Intent intent = new Intent(context, Service_Send.class);
        // Every start through here ends with the service stopping once its passes are done.
        intent.putExtra("stopself", true);
        CustomTools.start_service(context, intent, 3);
    }
}
