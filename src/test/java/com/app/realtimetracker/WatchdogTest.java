/*
 * Robolectric tests for the GPS-service watchdog. Each test either calls
 * Alarm_AllTimeGpsChecker.onReceive directly or fires its rearmed alarm through the shadow
 * AlarmManager. The tests then check the alarms it schedules, the broadcasts and service starts it
 * makes, and the rows it writes to the events table. One test checks
 * ForceStopAnalyzer.get_eco_state against the running service and the age of live_timestamp. setUp
 * sets restart_service to true before every test, and the helpers below fake the running-service
 * list, pick a scheduled alarm by kind, and read the events table.
 */
package com.app.realtimetracker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import androidx.preference.PreferenceManager;

import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    private Application app;
    private SharedPreferences prefs;
    private AlarmManager am;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // restart_service true is the starting state for every test;
        // clearedFlagDoesNothingAndLongSendTimeEndsTheChain switches it off to check that the
        // checker then does nothing.
        prefs.edit().putBoolean("restart_service", true).commit();
        am = app.getSystemService(AlarmManager.class);
    }

    @Test
    public void alarmCheckerStartsTheMissingServiceAndRearms() {
        new Alarm_AllTimeGpsChecker().onReceive(app, new Intent(app, Alarm_AllTimeGpsChecker.class));
        // The non-broadcast alarm is the delayed start of the missing service, so its saved intent
        // must name Service_AllTimeGps.
        ScheduledAlarm start = alarm(false);
        assertEquals(Service_AllTimeGps.class.getName(), shadowOf(start.operation).getSavedIntent().getComponent().getClassName());
        ScheduledAlarm again = alarm(true);
        // The rearm must fire about 60000 ms from now; the 2000 ms delta covers the time between
        // scheduling and this read.
        assertEquals(60000, again.triggerAtTime - System.currentTimeMillis(), 2000);
    }

    @Test
    public void staleServiceIsRestartedWithParam6() {
        running("Service_AllTimeGps");
        // live_timestamp is 120000 ms old but checker_timestamp only 60000 ms old, so the service
        // has not reported since the last check and counts as stale.
        prefs.edit().putLong("live_timestamp", System.currentTimeMillis() - 120000).commit();
        new Alarm_AllTimeGpsChecker().onReceive(app, new Intent().putExtra("fake_counter", 1)
                .putExtra("checker_timestamp", System.currentTimeMillis() - 60000));
        // Advancing the main looper by 2 s runs the delayed tasks of the restart path before the
        // asserts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(prefs.getBoolean("restart_service", false));
        // Expects two rows, code 101 with param 0 and code 100 with param 6, as joined by
        // events().
        assertEquals("101,0 100,6", events());
    }

    @Test
    public void aliveServiceGetsAMessageAndEveryFifthPassTheFakeCheck() {
        running("Service_AllTimeGps");
        // previous holds the checker_timestamp carried by the last rearm alarm, so writing
        // live_timestamp one ms later makes the service look alive on every pass.
        long previous = 0;
        for (int pass = 1; pass <= 5; pass++) {
            // alive: written after the previous pass's check
            prefs.edit().putLong("live_timestamp", previous + 1).commit();
            if (pass == 1) {
                // Only pass 1 passes fake_counter 0 by hand; later passes fire the rearmed alarm,
                // so the counter comes from the checker's own extras.
                new Alarm_AllTimeGpsChecker().onReceive(app, new Intent().putExtra("fake_counter", 0));
            } else {
                shadowOf(am).fireAlarm(alarm(true));
                shadowOf(getMainLooper()).idle();
            }
            previous = shadowOf(alarm(true).operation).getSavedIntent().getLongExtra("checker_timestamp", 0);
            // Broadcasts accumulate across passes, so after pass n exactly n live_timestamp_intent
            // broadcasts must exist.
            assertEquals(pass, shadowOf(app).getBroadcastIntents().stream()
                    .filter(i -> "live_timestamp_intent".equals(i.getAction())).count());
            // getNextStartedService consumes the start, and Service_FakeChecker must be started on
            // pass 5 and on no earlier pass.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(pass == 5, started != null && started.getComponent().getClassName().equals(Service_FakeChecker.class.getName()));
        }
    }

    @Test
    public void clearedFlagDoesNothingAndLongSendTimeEndsTheChain() {
        prefs.edit().putBoolean("restart_service", false).commit();
        new Alarm_AllTimeGpsChecker().onReceive(app, new Intent());
        // With the flag off, no alarm of either kind and no service start may happen.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        // With send_time_10 at "121" the checker still schedules the service start but no rearm
        // broadcast, so the chain stops here.
        prefs.edit().putBoolean("restart_service", true).putString("send_time_10", "121").commit();
        new Alarm_AllTimeGpsChecker().onReceive(app, new Intent());
        assertNotNull(alarm(false));
        assertNull(alarm(true));
    }

    @Test
    public void ecoStateByServiceAndLiveTimestamp() {
        // With no running service the state is 3.
        assertEquals(3, ForceStopAnalyzer.get_eco_state(app));
        running("Service_OneTimeGps");
        // Service_OneTimeGps running and live_timestamp 50 s old gives 1; at 70 s old it gives 2,
        // so the boundary lies between these ages.
        prefs.edit().putLong("live_timestamp", System.currentTimeMillis() - 50000).commit();
        assertEquals(1, ForceStopAnalyzer.get_eco_state(app));
        prefs.edit().putLong("live_timestamp", System.currentTimeMillis() - 70000).commit();
        assertEquals(2, ForceStopAnalyzer.get_eco_state(app));
    }

    /**
     * Replaces the shadow ActivityManager's running-service list with one entry for the named
     * class in com.app.realtimetracker.
     */
    private void running(String name) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, "com.app.realtimetracker." + name);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    // broadcast: the checker's own alarm, else its delayed service start
    private ScheduledAlarm alarm(boolean broadcast) {
        // Returns the first alarm of the wanted kind in the shadow's order, or null when there is
        // none.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).isBroadcast() == broadcast) return a;
        }
        return null;
    }

    private String events() {
        // Each row becomes "code,param", and the rows are joined by single spaces into one string.
        String r = DatabaseUtils.stringForQuery(SQL_DataBaseManager.getInstance().openDatabase(),
                "SELECT group_concat(code || ',' || param, ' ') FROM events", null);
        SQL_DataBaseManager.getInstance().closeDatabase();
        return r;
    }
}
