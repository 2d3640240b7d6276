/*
 * Robolectric tests for what the app does after ACTION_BOOT_COMPLETED. The tests cover restoring a
 * tracker that ran before reboot, the autostart settings, and fetching queued server commands from
 * a local stub server. Each test points server_url at a fresh TrackerServiceStub, sets
 * preferences, and calls boot(). boot() reports whether a start event (code 100, param "7") was
 * written to the events table during the 40 s pause. runCommands() then drives the
 * GCMIntentService that boot or an alarm queued. The started() and jobs() helpers read what the
 * app started or scheduled, so those outcomes can be asserted too.
 */
package com.app.realtimetracker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import androidx.preference.PreferenceManager;

import com.app.rtt.gcm.Alarm_Check_Server_Commands;
import com.app.rtt.gcm.GCMIntentService;
import com.app.rtt.gcm.WifiService;
import com.app.rtt.jobs.JobCheckServerCommands;
import com.app.rtt.jobs.Job_OneTimeGpsChecker;
import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.TrackerServiceStub;

@RunWith(RobolectricTestRunner.class)
public class ReceiverBootUpTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private TrackerServiceStub stub;

    @Before
    public void setUp() throws Exception {
        // The stub is restarted for every test, and server_url points the app at it so command
        // requests reach it.
        stub = TrackerServiceStub.start(0);
        prefs.edit().putString("server_url", stub.url()).commit();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void bootRestoresTheTrackerThatRanBeforeReboot() {
        // work_before_reboot marks a tracker that was running; pref_event_poweron is set so the
        // power-on start is recorded as an event.
        prefs.edit().putBoolean("work_before_reboot", true).putBoolean("pref_event_poweron", true).commit();
        assertTrue(boot());
        // A tracker restored after reboot runs with start type 0.
        assertEquals(0, prefs.getInt("Service_start_type", -1));
        // The reboot flag is consumed, which is why the second boot() at the end starts nothing.
        assertFalse(prefs.contains("work_before_reboot"));
        assertEquals(1, events(100, "7"));
        // started() drains the started-service queue, so this list holds everything the boot
        // started.
        List<String> started = started();
        assertTrue(started.contains(WifiService.class.getName()));
        assertTrue(started.contains(Service_AllTimeGps.class.getName()));
        assertFalse(boot());
    }

    @Test
    public void commandsQueuedOnTheServerRunAfterBoot() {
        login();
        prefs.edit().putBoolean("restart_service", true).commit();
        // Two commands are queued for the same user; the asserts below check only their combined
        // effect after a single command run.
        stub.queueCommand("user", "2");
        stub.queueCommand("user", "1");
        boot();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The boot schedules an Alarm_Check_Server_Commands alarm; firing it is what makes the app
        // start GCMIntentService with "cmd".
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(Alarm_Check_Server_Commands.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        runCommands();

        // The password from preferences is posted to rtt_cmd.php.
        assertEquals("pw", stub.received("rtt_cmd.php").get(0).get("passwd"));
        // After the commands the tracker is stopped (event 101 with param "0") and left in economy
        // mode: start type 2, with the one-time GPS job scheduled.
        assertFalse(prefs.getBoolean("restart_service", true));
        assertEquals(1, events(101, "0"));
        assertTrue(prefs.getBoolean("econom_mode", false));
        assertEquals(2, prefs.getInt("Service_start_type", -1));
        assertTrue(jobs().contains(Job_OneTimeGpsChecker.class.getName()));
        // Without show_result no alert activity is opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void showResultOpensTheAlertWithWhatRan() {
        login();
        stub.queueCommand("user", "3");
        // show_result asks the service to report what it ran in Activity_OK_Alert.
        app.startService(new Intent(app, GCMIntentService.class).putExtra("message", "cmd").putExtra("show_result", true));
        runCommands();
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_OK_Alert.class.getName(), alert.getComponent().getClassName());
        assertTrue(alert.getStringExtra("message_text").endsWith("\nSend stored data"));
    }

    @Test
    public void type4RestartsOnlyWhenItWasRunning() {
        // For start type 4, a boot starts the tracker only when restart_service says it was
        // running.
        prefs.edit().putInt("Service_start_type", 4).commit();
        assertFalse(boot());
        prefs.edit().putBoolean("restart_service", true).commit();
        assertTrue(boot());
    }

    @Test
    public void startAlwaysSkipsOneBootAfterAnUpdate() {
        // Autostart "2" right after an update skips exactly one boot; the later boots start
        // normally.
        prefs.edit().putString("pref_autostart_new", "2").putBoolean("start_after_update", true).commit();
        assertFalse(boot());
        assertTrue(boot());
        assertTrue(boot());
    }

    @Test
    public void otherAutostartStopsTheTracker() {
        // Autostart "0" does not start the tracker; it also clears restart_service and logs a stop
        // event (101, "0").
        prefs.edit().putString("pref_autostart_new", "0").putBoolean("restart_service", true).commit();
        assertFalse(boot());
        assertFalse(prefs.getBoolean("restart_service", true));
        assertEquals(1, events(101, "0"));
    }

    @Test
    public void failedRequestIsFlaggedAndNoLoginSchedulesNothing() {
        // With a login but no password stored, boot schedules no job at all.
        prefs.edit().putString("pref_lgt_login", "user").putBoolean("pref_job", true).commit();
        boot();
        assertTrue(jobs().isEmpty());
        login();
        boot();
        assertTrue(jobs().contains(JobCheckServerCommands.class.getName()));
        // With the stub stopped the command request fails, and the app records this in
        // pref_server_control_failed.
        stub.stop();
        Robolectric.buildService(JobCheckServerCommands.class).create().get().onStartJob(null);
        runCommands();
        assertTrue(prefs.getBoolean("pref_server_control_failed", false));
    }

    private void login() {
        prefs.edit().putString("pref_lgt_login", "user").putString("pref_lgt_passwd", "pw").commit();
    }

    /** Sends the boot broadcast and waits out the 40 s pause; true when the tracker started. */
    private boolean boot() {
        // Success is measured as a new start event (100, "7") rather than by the services started,
        // so it works for every start path.
        long before = events(100, "7");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // 41 s of main-looper time covers the 40 s delay before the receiver acts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(41));
        return events(100, "7") > before;
    }

    /** Runs the GCMIntentService started last and waits for it to stop itself. */
    private void runCommands() {
        // All started services are drained and the last GCMIntentService intent is kept; the
        // assert fails if none carried "cmd".
        shadowOf(getMainLooper()).idle();
        Intent cmd = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(GCMIntentService.class.getName())) cmd = i;
        assertEquals("cmd", cmd.getStringExtra("message"));
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, cmd).create().startCommand(0, 1).get();
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time,
        // because the service finishes off the main thread and then stops itself.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Reading the queue consumes it, so a second call only returns services started after the
     * first.
     */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            names.add(i.getComponent().getClassName());
        return names;
    }

    private List<String> jobs() {
        List<String> names = new ArrayList<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs())
            names.add(job.getService().getClassName());
        return names;
    }

    /**
     * Counts rows of the events table with this code and param; the database is opened through the
     * shared manager and closed again after every count.
     */
    private long events(int code, String param) {
        long n = DatabaseUtils.queryNumEntries(SQL_DataBaseManager.getInstance().openDatabase(), "events",
                "code = ? AND param = ?", new String[] { String.valueOf(code), param });
        SQL_DataBaseManager.getInstance().closeDatabase();
        return n;
    }
}
