/*
 * Robolectric tests for the power-connection receiver and the PowerIntentService it forwards to.
 * The receiver passes the broadcast on while it holds a wake lock. The service writes the power
 * event (110 on connect, 111 on disconnect) and applies the action configured for that state. It
 * then releases the lock through completeWakefulIntent, which is also tested on its own.
 */
package com.app.realtimetracker;

import static com.app.realtimetracker.Receiver_NetworkChangeTest.events;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import com.app.rtt.power.PowerIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class Receiver_PowerConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void powerConnectedStoresEventAndStopsTracker() {
        // Action "3" for power connected stops the tracker. pref_event_poweron makes the
        // connection get logged as event 110.
        prefs.edit().putBoolean("pref_event_poweron", true).putString("power_connected", "3").putBoolean("restart_service", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver does no work itself: it starts PowerIntentService and holds a wake lock
        // until that service finishes.
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(PowerIntentService.class.getName(), forwarded.getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Running the forwarded intent performs the action and releases the wake lock.
        Robolectric.buildService(PowerIntentService.class, forwarded).create().startCommand(0, 1);
        assertEquals(1, events(110));
        assertFalse(prefs.getBoolean("restart_service", true));
        assertFalse(lock.isHeld());
    }

    @Test
    public void powerDisconnectedWithNoActionOnlyStoresEvent() {
        // Action "0" means no tracker action: event 111 is logged, no stop event 101 appears, and
        // restart_service stays true.
        prefs.edit().putBoolean("pref_event_poweroff", true).putString("power_disconnected", "0").putBoolean("restart_service", true).commit();
        Robolectric.buildService(PowerIntentService.class, new Intent(Intent.ACTION_POWER_DISCONNECTED)).create().startCommand(0, 1);
        assertEquals(1, events(111));
        assertEquals(0, events(101));
        assertTrue(prefs.getBoolean("restart_service", false));
    }

    @Test
    public void completeWakefulIntentReleasesByIdOnce() {
        // An intent that did not come from startWakefulService has no lock to release, and the
        // call returns false.
        assertFalse(Receiver_PowerConnection.completeWakefulIntent(new Intent()));
        Intent intent = new Intent(app, PowerIntentService.class);
        Receiver_PowerConnection.startWakefulService(app, intent);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The lock is found by the id that startWakefulService put into the intent.
        assertTrue(Receiver_PowerConnection.completeWakefulIntent(intent));
        assertFalse(lock.isHeld());
        // Already released: still true, nothing more to release.
        assertTrue(Receiver_PowerConnection.completeWakefulIntent(intent));
    }
}
