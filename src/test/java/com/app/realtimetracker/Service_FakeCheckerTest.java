/*
 * Robolectric tests for Service_FakeChecker, which rates how likely location spoofing is as a
 * level from "0" to "3". It stores the level in fake_status as "time|level" and posts it to
 * rtt_fg.php at most once per day and level. A check ends either on a mock GPS fix or on a 5 s
 * alarm, and the service stops itself after saving what it scored. GpsStatusShadow makes the
 * GpsStatus listener calls succeed. run() replaces the previous service instance. mockFix(),
 * timeout() and sent() drive the check to its end and wait for its results on the local stub
 * server.
 */
package com.app.realtimetracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.app.rtt.jobs.JobSendBroadcast;
import com.lib.customtools.CustomTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.TrackerServiceStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Service_FakeCheckerTest.GpsStatusShadow.class)
public class Service_FakeCheckerTest {
    /** Devices allow GpsStatus to apps targeting 29; Robolectric refuses it from API 31. */
    @Implements(LocationManager.class)
    public static class GpsStatusShadow extends ShadowLocationManager {
        /**
         * Reports the listener as registered so the service goes on to request fixes.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    private TrackerServiceStub stub;
    private Application app;
    private SharedPreferences prefs;
    private LocationManager lm;
    /**
     * Controller of the previous check, destroyed before the next one is created.
     */
    private ServiceController<Service_FakeChecker> last;

    @Before
    public void setUp() throws Exception {
        stub = TrackerServiceStub.start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("server_url", stub.url()).putString("pref_imei", "35001").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Starts a check after destroying the previous (stopped) one, as the system does. */
    private ServiceController<Service_FakeChecker> run() {
        if (last != null) last.destroy();
        return last = Robolectric.buildService(Service_FakeChecker.class).create().startCommand(0, 1);
    }

    /** A mock GPS fix, late enough to count (200 ms after the start). */
    private void mockFix() throws InterruptedException {
        // Fixes in the first 200 ms after the start are ignored, so the sleep of 250 ms clears
        // that window.
        Thread.sleep(250);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // The mock flag is what marks the fix as spoofed.
        l.setMock(true);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void timeout() {
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        // The check's timeout alarm must be about 5 s ahead, with 1.5 s allowed for test delays.
        assertEquals(5000, alarm.triggerAtTime - System.currentTimeMillis(), 1500);
        am.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The posts to rtt_fg.php once n arrived (1.5 s at most) and date_app is set (1 s). */
    private List<Map<String, String>> sent(int n) throws InterruptedException {
        // Waits for n posts in 75 steps of 20 ms, then for date_app in 50 steps of 20 ms. Neither
        // wait fails on timeout, so the caller's asserts decide.
        for (int i = 0; i < 75 && stub.received("rtt_fg.php").size() < n; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 50 && prefs.getString("date_app", "").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return stub.received("rtt_fg.php");
    }

    private String level() {
        // fake_status is "timestamp|level"; the timestamp must be within 10 s of now.
        String[] s = prefs.getString("fake_status", "").split("\\|");
        assertTrue(Math.abs(Long.parseLong(s[0]) - System.currentTimeMillis()) < 10000);
        return s[1];
    }

    @Test
    public void mockFixReachesStandIn() throws Exception {
        ServiceController<Service_FakeChecker> c = run();
        mockFix();
        // A mock fix gives the top level "3". It is posted with the IMEI, and date_app becomes
        // today's date followed by the level.
        assertEquals("3", level());
        List<Map<String, String>> posts = sent(1);
        assertEquals(1, posts.size());
        assertEquals("35001", posts.get(0).get("imei"));
        assertEquals("3", posts.get(0).get("fg"));
        assertEquals(CustomTools.get_current_date(":", 0) + "3", prefs.getString("date_app", ""));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void levelBounds() throws Exception {
        ShadowBuild.setTags("test-keys"); // root 25
        run();
        timeout();
        assertEquals("0", level());
        // A level of "0" is not posted.
        assertEquals(0, sent(1).size());

        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = "com.lexa.fakegps"; // 70
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
        run();
        timeout();
        assertEquals("3", level()); // 95

        ShadowBuild.setTags("release-keys");
        run();
        timeout();
        assertEquals("2", level()); // 70
        // Only the level "3" and level "2" checks were posted, so the second post carries fg "2".
        assertEquals("2", sent(2).get(1).get("fg"));
    }

    @Test
    public void sentOncePerDayAndLevel() throws Exception {
        // date_app already holds today plus "3", so a new level "3" result is not sent again.
        prefs.edit().putString("date_app", CustomTools.get_current_date(":", 0) + "3").commit();
        run();
        mockFix();
        assertEquals("3", level());
        assertEquals(0, sent(1).size());

        // The mock_location secure setting alone yields level "1", which differs from the stored
        // level and is therefore posted.
        Settings.Secure.putString(app.getContentResolver(), "mock_location", "1");
        run();
        timeout();
        assertEquals("1", sent(1).get(0).get("fg"));
    }

    @Test
    public void timeoutSavesScoreItHad() throws Exception {
        // On timeout the service saves the level it reached so far and stops itself.
        Settings.Secure.putString(app.getContentResolver(), "mock_location", "1");
        ServiceController<Service_FakeChecker> c = run();
        timeout();
        assertEquals("1", level());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        // With pref_job set, a JobSendBroadcast job is scheduled, keyed by the hash of its class
        // name. It has a 5 s minimum latency and carries "stop_fake_check".
        prefs.edit().putBoolean("pref_job", true).commit();
        run();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(JobSendBroadcast.class.getName().hashCode());
        assertEquals(5000, job.getMinLatencyMillis());
        assertEquals("stop_fake_check", job.getExtras().getString("intent"));
    }
}
