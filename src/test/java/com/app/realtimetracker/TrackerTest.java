/*
 * Robolectric tests for the tracker life cycle, run against a local TrackerServiceStub. The tests
 * cover start with a pause, GPS collection, sending to rtt_data.php and stop in full mode, as well
 * as one network fix in economy mode. They also cover keeping rows after a failed send until the
 * internet returns, and the GPS-off dialog. The tests run the services by hand from the intents
 * the app queued: next() finds them, fix() feeds locations through the shadow LocationManager, and
 * send() runs one pass of Service_Send. until() polls for results that arrive off the main thread,
 * and rows() counts what is left in the events table.
 */
package com.app.realtimetracker;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.app.rtt.events.Events;
import com.app.rtt.jobs.Job_OneTimeGpsChecker;
import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.TrackerServiceStub;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private Application app;
    private SharedPreferences prefs;
    private LocationManager lm;
    private TrackerServiceStub stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = TrackerServiceStub.start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("server_url", stub.url()).putString("pref_imei", "35").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void fullModeStartsCollectsSendsAndStops() throws Exception {
        // Start type 4 is full mode.
        prefs.edit().putInt("Service_start_type", 4).putString("send_time_10", "0").commit();
        StartSettings ss = new StartSettings(app, "test");
        // The start event gets param "5". The 2 s pause means nothing is started until the looper
        // has idled for 2 s.
        ss.setEventParam("5");
        ss.setPauseTime(2);
        Commons.StartTracker(ss);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent gps = next(Service_AllTimeGps.class);
        assertTrue(prefs.getBoolean("restart_service", false));
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Full mode also schedules the Alarm_AllTimeGpsChecker alarm.
        assertEquals(Alarm_AllTimeGpsChecker.class.getName(), cls(shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent()));

        Robolectric.buildService(Service_AllTimeGps.class, gps).create().startCommand(0, 1);
        long start = System.currentTimeMillis();
        fix(GPS_PROVIDER, 55.75, 1000);
        fix(GPS_PROVIDER, 55.5, 2000);
        // A fix refreshes live_timestamp to the time it arrived, not to the fix time.
        assertTrue(prefs.getLong("live_timestamp", 0) >= start);
        for (int i = 0; i < 3; i++) {
            assertNotNull(next(Service_Send.class)); // event 100, then one for each fix
        }
        // The fixes arrive ahead of the start event 100 with its param "5": lat and time come from
        // the first fix, and the third row is the event.
        send(true);
        var got = stub.received("rtt_data.php");
        assertEquals(3, got.size());
        assertEquals("55.75", got.get(0).get("lat"));
        assertEquals("1000", got.get(0).get("time"));
        assertEquals("35", got.get(1).get("imei"));
        assertEquals("100", got.get(2).get("event"));
        assertEquals("5", got.get(2).get("param"));

        // Stopping ends both GPS services and cancels every alarm. It also clears restart_service
        // and queues event 101, which becomes the fourth row sent.
        Commons.StopTracker(app, true, "test", "0");
        assertEquals(Service_AllTimeGps.class.getName(), cls(shadowOf(app).getNextStoppedService()));
        assertEquals(Service_OneTimeGps.class.getName(), cls(shadowOf(app).getNextStoppedService()));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertFalse(prefs.getBoolean("restart_service", true));
        send(true);
        assertEquals("101", stub.received("rtt_data.php").get(3).get("event"));
    }

    @Test
    public void ecoModeTakesOneNetworkFixSendsItAndStops() throws Exception {
        // Economy mode schedules Job_OneTimeGpsChecker instead of the all-time service; running
        // the job starts Service_OneTimeGps.
        prefs.edit().putBoolean("econom_mode", true).putString("econom_sbor_type", "10").commit();
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true);
        Commons.StartTracker(new StartSettings(app, "test"));
        assertNotNull(shadowOf(app.getSystemService(android.app.job.JobScheduler.class))
                .getPendingJob(Job_OneTimeGpsChecker.class.getName().hashCode()));
        Robolectric.buildService(Job_OneTimeGpsChecker.class).create().get().onStartJob(null);
        Service one = Robolectric.buildService(Service_OneTimeGps.class, next(Service_OneTimeGps.class))
                .create().startCommand(0, 1).get();
        // One network fix is enough: the service stops itself and queues a send.
        fix(NETWORK_PROVIDER, 55.7, 3000);
        assertTrue(shadowOf(one).isStoppedBySelf());
        assertNotNull(next(Service_Send.class));
        send(true);
        assertEquals("55.7", stub.received("rtt_data.php").get(0).get("lat"));
    }

    @Test
    public void failedSendKeepsRowsUntilInternetComesBack() throws Exception {
        Events.makeEvent(app, 4, 120, "text");
        // With the stub down the send fails: send_failed is set and the row stays in the table.
        stub.stop();
        send(false);
        assertTrue(prefs.getBoolean("send_failed", false));
        assertEquals(1, rows());
        stub = TrackerServiceStub.start(0);
        prefs.edit().putString("server_url", stub.url()).commit();
        // The new stub gets a new URL. The inet_connected_intent broadcast makes the app resend,
        // which empties the table and clears send_failed.
        app.sendBroadcast(new Intent("inet_connected_intent"));
        until(() -> rows() == 0);
        assertEquals(0, rows());
        assertFalse(prefs.getBoolean("send_failed", true));
    }

    @Test
    public void gpsOffOpensTheDialogWhoseButtonStopsTheTracker() {
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        prefs.edit().putBoolean("restart_service", true).commit();
        // With GPS off the service opens Activity_GPS_LBS_off with who=0.
        Robolectric.buildService(Service_AllTimeGps.class).create().startCommand(0, 1);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(0, dialog.getIntExtra("who", -1));
        Activity_GPS_LBS_off activity = Robolectric.buildActivity(Activity_GPS_LBS_off.class, dialog).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(prefs.getBoolean("restart_service", true));
        // The positive button stops the tracker and opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private void fix(String provider, double lat, long time) {
        // Longitude is always 37.6; only latitude and time vary between the fixes.
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(37.6);
        l.setTime(time);
        shadowOf(lm).simulateLocation(l);
        shadowOf(getMainLooper()).idle();
    }

    private Intent next(Class<?> c) {
        Intent i;
        // Consumes started-service intents until one of class c, dropping the others; it returns
        // null when none is left.
        while ((i = shadowOf(app).getNextStartedService()) != null && !cls(i).equals(c.getName()))
            ;
        return i;
    }

    private static String cls(Intent i) {
        return i.getComponent().getClassName();
    }

    // One pass of Service_Send; without stopself the service stays after it.
    private void send(boolean stopself) throws InterruptedException {
        // With stopself false the service does not stop, so the wait ends once send_failed appears
        // in preferences.
        Service s = Robolectric.buildService(Service_Send.class, new Intent().putExtra("stopself", stopself))
                .create().startCommand(0, 1).get();
        until(() -> shadowOf(s).isStoppedBySelf() || !stopself && prefs.contains("send_failed"));
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Up to 100 steps of 50 ms (about 5 s), idling the main looper each time; it does not fail
        // on timeout, so callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    private long rows() {
        try {
            // Counts all rows of the events table; the finally block closes the database even if
            // the query throws.
            return DatabaseUtils.queryNumEntries(SQL_DataBaseManager.getInstance().openDatabase(), "events");
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }
}
