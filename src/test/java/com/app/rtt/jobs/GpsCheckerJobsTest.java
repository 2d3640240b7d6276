/*
 * Tests the JobScheduler watchdogs. JobAllTimeGpsChecker is expected to queue a start job served
 * by StartJobService and rearm itself with a bumped fake_counter. Job_OneTimeGpsChecker is
 * expected to start the fake check and the one-time service, then rearm with a latency taken from
 * send_time_310. Jobs are run by calling onStartJob on services built with Robolectric, and the
 * results are read from the shadow JobScheduler and the started-service queue.
 */
package com.app.rtt.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Service_AllTimeGps;
import com.app.realtimetracker.Service_FakeChecker;
import com.app.realtimetracker.Service_OneTimeGps;
import com.app.realtimetracker.StartJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsCheckerJobsTest {
    private Application app;
    private SharedPreferences prefs;
    private JobScheduler js;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        js = app.getSystemService(JobScheduler.class);
    }

    @Test
    public void fullTimeJobStartsTheMissingServiceThroughStartJobServiceAndRearms() {
        // Both restart_service and pref_job are set, and the checker reads them before it acts.
        prefs.edit().putBoolean("restart_service", true).putBoolean("pref_job", true).commit();
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("fake_counter", 1);
        Robolectric.buildService(JobAllTimeGpsChecker.class).create().get().onStartJob(params(extras));

        // Job id 10 is the pending start; running StartJobService with that job's extras must
        // start Service_AllTimeGps.
        JobInfo start = shadowOf(js).getPendingJob(10);
        assertEquals(StartJobService.class.getName(), start.getService().getClassName());
        Robolectric.buildService(StartJobService.class).create().get().onStartJob(params(start.getExtras()));
        assertEquals(Service_AllTimeGps.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The rearm job's id is the checker's class-name hash. Its latency is 60000 ms, and
        // fake_counter goes from 1 to 2.
        JobInfo again = shadowOf(js).getPendingJob(JobAllTimeGpsChecker.class.getName().hashCode());
        assertEquals(60000, again.getMinLatencyMillis());
        assertEquals(2, again.getExtras().getInt("fake_counter"));
    }

    @Test
    public void ecoJobStartsTheFakeCheckAndTheMissingServiceAndRearms() {
        // send_time_310 "300" must give a min latency of 300000 ms, as the assert below shows.
        prefs.edit().putString("send_time_310", "300").commit();
        // This checker is run with null parameters, so it must not need any job extras.
        Robolectric.buildService(Job_OneTimeGpsChecker.class).create().get().onStartJob(null);
        // Started services are read in order, so Service_FakeChecker must start before
        // Service_OneTimeGps.
        assertEquals(Service_FakeChecker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Service_OneTimeGps.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(300000, shadowOf(js).getPendingJob(Job_OneTimeGpsChecker.class.getName().hashCode()).getMinLatencyMillis());
    }

    private static JobParameters params(PersistableBundle extras) {
        // Only the extras are set; every other constructor argument is null, zero or false.
        return new JobParameters(null, null, 0, extras, null, null, 0, false, false, false, null, null, null);
    }
}
