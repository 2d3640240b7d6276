/*
 * Acts as a watchdog for the continuous GPS service, and does work only while the restart_service
 * preference is on. If Service_AllTimeGps is not running, the job starts it. If it is running, the
 * job compares how old the service's live_timestamp preference is with the time since this job's
 * previous run, then either pings the service or stops and restarts the tracker. A counter carried
 * in the job extras starts Service_FakeChecker on every fifth run. The job then reschedules itself
 * 60 seconds ahead, passing its counter and timestamp forward.
 */
package com.app.rtt.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.Service_FakeChecker;
import com.app.realtimetracker.Service_Manager;
import com.app.realtimetracker.StartJobService;
import com.app.realtimetracker.StartSettings;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.concurrent.TimeUnit;

public class JobAllTimeGpsChecker extends JobService {

    private final static String Tag = "RTT_FullTimeGpsChecker";
    private String className = "";
    private JobParameters mParameters;

    public JobAllTimeGpsChecker() {
        Logger.i(Tag,"Start the new job",true);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.i(Tag,"FullTimeGpsChecker start",true);

        Context context = getApplicationContext();
        boolean start_service;
        long service_time = 0;
        long alarm_time = 60;
        long checker_time = 45;
        long now_time = 0;
        int event_id = 10;
        // This value survives only if reading the extras throws; the increment then makes it 5, so
        // the extra checks start on that run.
        int fake_counter = 4;

        String event = "RTT_FullTimeGpsChecker";
        SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(context);
        // With this preference off, the job only finishes and does not reschedule itself.
        start_service = Pref.getBoolean("restart_service", false);
        now_time = System.currentTimeMillis();

        if (start_service) {
            Logger.i(Tag, "Check service state", true);
            boolean rez = false;
            String classsname = "com.app.realtimetracker.Service_AllTimeGps";
            rez = Service_Manager.isServiceRunning(context, context.getPackageName(), classsname);
            if (!rez) {
                Logger.i(Tag, "Service was not running. Start.", true);
                CustomTools.start_service(context, "Service_AllTimeGps", null, StartJobService.class, event_id);
            } else {
                long last_time = 0;
                Logger.i(Tag, "Service is running.", true);
                try {
                    // If the key is missing, getLong yields 0, so checker_time below becomes the
                    // full epoch time and the service is almost always judged alive.
                    last_time = params.getExtras().getLong("checker_timestamp");
                } catch (NullPointerException e) {
                    Logger.e(Tag, "", e, true);
                } catch (NumberFormatException e) {
                    Logger.e(Tag, "", e, true);
                }
                // Alive means the service wrote live_timestamp after this job last ran. Example:
                // previous run 60 s ago and last write 10 s ago gives 10 < 60, so it is pinged; a
                // last write 90 s ago gives 90 >= 60, so everything is restarted. If both
                // timestamps are missing, the two ages are equal and it is treated as dead.
                service_time = now_time - Pref.getLong("live_timestamp", 0);
                checker_time = now_time - last_time;
                if (service_time < checker_time) {
                    Logger.i(Tag, "Service still alive. Send message", true);
                    Intent i = new Intent();
                    i.setAction("live_timestamp_intent");
                    context.sendBroadcast(i);
                } else {
                    //Что-то пошло не так. Перезапускаем все службы
                    Logger.i(Tag, "Service was dead. Restart", true);
                    // The tracker is stopped before StartSettings is built, so the restart begins
                    // from a stopped state.
                    Commons.StopTracker(context, true, Tag, "0");
                    StartSettings startSettings = new StartSettings(context,Tag);
                    startSettings.setEventParam("6");
                    startSettings.setPauseTime(2);
                    Commons.StartTracker(startSettings);
                }
            }
            try {
                PersistableBundle extras = params.getExtras();
                // getInt returns 0 for a missing key, so the first run without a counter reaches
                // only 1.
                fake_counter = extras.getInt("fake_counter");
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, true);
            } catch (NumberFormatException e) {
                Logger.e(Tag, "", e, true);
            }
            fake_counter++;
            // After a reset to 0, runs raise the counter to 1, 2, 3, 4 and 5, so the extra checks
            // fire on every fifth run.
            if (fake_counter >= 5) {
                Logger.i(Tag, "start additional checks", true);
                // pref_job picks the launch path: a direct intent, or StartJobService given the
                // service name. Both use job id 1.
                if (!Pref.getBoolean("pref_job", false)) {
                    Intent msgIntent = new Intent(context, Service_FakeChecker.class);
                    int job_id = 1;
                    CustomTools.start_service(context, msgIntent, job_id);
                } else {
                    String serviceName = "Service_FakeChecker";
                    int job_id = 1;
                    CustomTools.start_service(context, serviceName, null, StartJobService.class, job_id);
                }
                fake_counter = 0;
            }
            Logger.i(Tag,"Set restart myself",true);
            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt("fake_counter", fake_counter);
            // The next run reads this as last_time, which makes checker_time the interval between
            // the two runs.
            bundle.putLong("checker_timestamp", now_time);
            event_id = 10;
            // The send time is in seconds (TimeUnit.SECONDS is applied below). For example, 30
            // schedules the next run 60 s later, while 300 schedules nothing and the chain stops
            // here.
            alarm_time = Commons.GetSendTime(context, Pref, Integer.toString(event_id));
            // The checker only reschedules itself for short send intervals
            if (alarm_time <= 120) {
                alarm_time = 60;
                Logger.i(Tag, "alarm_time = " + alarm_time, true);
                CustomTools.start_job(context, JobAllTimeGpsChecker.class, bundle, TimeUnit.SECONDS.toMillis(alarm_time), event);
            }
        }
        // jobFinished with wantsReschedule false means the system does not retry; the next run
        // comes only from start_job above.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
