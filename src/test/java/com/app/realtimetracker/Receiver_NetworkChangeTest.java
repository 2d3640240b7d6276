/*
 * Robolectric tests for the connectivity-change receiver. These tests cover the per-network Wi-Fi
 * actions, the skip rules for a repeated network or a broadcast just after boot, and the
 * internet-lost and internet-back handling. network() fakes the Wi-Fi and active-network state and
 * delivers CONNECTIVITY_ACTION on the main looper. homeAction() stores a single Wi-Fi rule for
 * "Home" and marks the tracker as running. Results are read back from preferences and from the
 * events table through events(), which the power-connection test also imports.
 */
package com.app.realtimetracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.app.rtt.gcm.GCMIntentService;
import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.TrackerServiceStub;

@RunWith(RobolectricTestRunner.class)
public class Receiver_NetworkChangeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Wi-Fi on; connected to ssid, or with no network; then the connectivity broadcast. */
    private void network(String ssid) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A null ssid means Wi-Fi is on but not connected: the SSID is empty and there is no
        // active network.
        shadowOf(info).setSSID(ssid == null ? "" : ssid);
        shadowOf(wm).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ssid == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void homeAction(int state, int action) {
        // wifi_actions holds a JSON list of rules with name, state and action. The switch flag
        // enables these rules, and restart_service marks the tracker as running so a stop is
        // observable.
        prefs.edit().putString("wifi_actions", "[{\"name\":\"Home\",\"state\":" + state + ",\"action\":" + action + "}]")
                .putBoolean("wifi_switch_enabled", true).putBoolean("restart_service", true).commit();
    }

    /**
     * Static so that other receiver tests can count events by code alone; the database is closed
     * after each count.
     */
    static long events(int code) {
        long n = DatabaseUtils.queryNumEntries(SQL_DataBaseManager.getInstance().openDatabase(), "events", "code = ?", new String[]{"" + code});
        SQL_DataBaseManager.getInstance().closeDatabase();
        return n;
    }

    @Test
    public void connectingToHomeStopsTracker() {
        // The rule with state 0 and action 2 fires on connecting to Home: the tracker stops (event
        // 101, restart_service false) and the SSID is stored in "wifi".
        homeAction(0, 2);
        network("Home");
        assertFalse(prefs.getBoolean("restart_service", true));
        assertEquals(1, events(101));
        assertEquals("Home", prefs.getString("wifi", ""));
    }

    @Test
    public void reconnectingToStoredNetworkIsSkipped() {
        homeAction(0, 2);
        // When "wifi" already names Home, the same connection is not acted on again: the tracker
        // keeps running and no event is written.
        prefs.edit().putString("wifi", "Home").putInt("wifi_id", 0).commit();
        network("Home");
        assertTrue(prefs.getBoolean("restart_service", false));
        assertEquals(0, events(101));
    }

    @Test
    public void leavingHomeStartsEcoAndClearsNetwork() {
        // The rule with state 1 and action 1 fires on leaving Home. The tracker goes to economy
        // mode (start type 2, start event 100), and the stored network is cleared to "" with id
        // -1.
        homeAction(1, 1);
        prefs.edit().putString("wifi", "Home").putInt("wifi_id", 3).commit();
        network(null);
        assertTrue(prefs.getBoolean("econom_mode", false));
        assertEquals(2, prefs.getInt("Service_start_type", 0));
        assertEquals(1, events(100));
        assertEquals("", prefs.getString("wifi", "x"));
        assertEquals(-1, prefs.getInt("wifi_id", 0));
    }

    @Test
    public void broadcastInSecondAfterBootIsSkipped() {
        homeAction(0, 2);
        // wifi_boot makes the receiver ignore the broadcast; the flag is cleared one second later.
        prefs.edit().putBoolean("wifi_boot", true).commit();
        network("Home");
        assertTrue(prefs.getBoolean("restart_service", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs.getBoolean("wifi_boot", true));
    }

    @Test
    public void internetOffThenOn() throws Exception {
        TrackerServiceStub s = TrackerServiceStub.start(0);
        try {
            // is_internet=true is the previous state, so the first offline broadcast counts as a
            // change. send_failed and pref_server_control_failed are set so that reconnecting has
            // something to retry.
            prefs.edit().putInt("Service_start_type", 4).putBoolean("is_internet", true).putString("server_url", s.url())
                    .putBoolean("send_failed", true).putBoolean("pref_server_control_failed", true).commit();
            List<Integer> gprs = new ArrayList<>();
            // Records every odm_gprs_value the app broadcasts locally, in order.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    gprs.add(i.getIntExtra("odm_gprs_value", -1));
                }
            }, new IntentFilter("odm_update_gprs"));
            network(null);
            // The second offline broadcast finds is_internet already false, so only one event 112
            // is written.
            network(null);
            assertEquals(1, events(112));
            network("Cafe");
            // Coming back online is confirmed off the main thread; this polls up to 200 times, 50
            // ms apart (about 10 s), until is_internet turns true.
            for (int i = 0; i < 200 && !prefs.getBoolean("is_internet", false); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, events(113));
            // The GPRS indicator went to 0 when offline and to 1 when back online.
            assertEquals(Arrays.asList(0, 1), gprs);
            assertFalse(prefs.getBoolean("pref_server_control_failed", true));
            int retried = 0, commands = 0;
            // Counts the retries the reconnection triggered: Service_Send with tracker_type 5 for
            // the failed send, and GCMIntentService with "cmd" for the failed command check.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String cls = i.getComponent().getClassName();
                if (cls.equals(Service_Send.class.getName()) && i.getIntExtra("tracker_type", 0) == 5) retried++;
                if (cls.equals(GCMIntentService.class.getName()) && "cmd".equals(i.getStringExtra("message"))) commands++;
            }
            assertEquals(1, retried);
            assertEquals(1, commands);
        } finally {
            s.stop();
        }
    }
}
