/*
 * Runs the periodic check for the economy collection mode. Every run starts Service_FakeChecker.
 * When econom_sbor_type is 10, Service_OneTimeGps is always started fresh: if it is already
 * running it is stopped first. When the type is 0 or 1, the job may first wake the device, and
 * then a state code from ForceStopAnalyzer decides whether the service is started or restarted.
 * Each service launch goes through a direct intent or through StartJobService, selected by
 * pref_job, and every run ends by rescheduling the job.
 */
package com.app.rtt.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Activity_EmptyScreen;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.ForceStopAnalyzer;
import com.app.realtimetracker.Service_FakeChecker;
import com.app.realtimetracker.Service_Manager;
import com.app.realtimetracker.Service_OneTimeGps;
import com.app.realtimetracker.StartJobService;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.concurrent.TimeUnit;

public class Job_OneTimeGpsChecker extends JobService {

    private String Tag = "RTTJob_OneTimeGpsChecker";
    private String className = "";
    private Context context;
    private JobParameters mParameters;

    public Job_OneTimeGpsChecker() {
        Logger.i(Tag,"Create new job",true);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        int job_id = 0;

        SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Set here on each run and shared by the launches below.
        context = getApplicationContext();
        // The mode is stored as a string; the default "1" selects the GPS branch. Values other
        // than 0, 1 and 10 do nothing beyond the fake checker start and the reschedule.
        int econom_type = Integer.valueOf(Pref.getString("econom_sbor_type", "1"));

        // This runs before the mode check, so the fake checker is started on every run whatever
        // the mode.
        if (!Pref.getBoolean("pref_job", false)) {
            Intent msgIntent = new Intent(context, Service_FakeChecker.class);
            job_id = 1;
            CustomTools.start_service(context, msgIntent, job_id);
        } else {
            String serviceName = "Service_FakeChecker";
            job_id = 1;
            CustomTools.start_service(context, serviceName, null, StartJobService.class, job_id);
        }

        if (econom_type == 10) {
            Logger.i(Tag, "Mode LBS.", true);
            boolean rez = false;
            String classsname = "com.app.realtimetracker.Service_OneTimeGps";
            rez = Service_Manager.isServiceRunning(context, context.getPackageName(), classsname);
            // Both branches end with a fresh start under job id 5; the running case stops the
            // service first so that a new instance begins.
            if (!rez) {
                Logger.i(Tag, "Service was not running. Start.", true);
                if (!Pref.getBoolean("pref_job", false)) {
                    Intent msgIntent = new Intent(context, Service_OneTimeGps.class);
                    job_id = 5;
                    CustomTools.start_service(context, msgIntent, job_id);
                } else {
                    String serviceName = "Service_OneTimeGps";
                    job_id = 5;
                    CustomTools.start_service(context, serviceName, null, StartJobService.class, job_id);
                }
            } else {
                Logger.i(Tag, "Service is running.", true);
                Commons.stopService(context,Service_OneTimeGps.class);
                if (!Pref.getBoolean("pref_job", false)) {
                    Intent msgIntent = new Intent(context, Service_OneTimeGps.class);
                    job_id = 5;
                    CustomTools.start_service(context, msgIntent, job_id);
                } else {
                    String serviceName = "Service_OneTimeGps";
                    job_id = 5;
                    CustomTools.start_service(context, serviceName, null, StartJobService.class, job_id);
                }
            }
        } else {
            if (econom_type == 0 || econom_type == 1 ) {
                Logger.i(Tag, "Mode with GPS.", true);
                if (!Pref.getBoolean("pref_job", false)) {
                    // Without pref_job, waking is delegated to Commons; the wake preference below
                    // is checked only on the pref_job path.
                    Commons.wake_up_from_idle(context, 2);
                } else {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (Pref.getBoolean("pref_wakeup_device", false)) {
                        // On an interactive device, briefly holding a bright wake lock with
                        // ACQUIRE_CAUSES_WAKEUP turns the screen on. Otherwise an empty activity
                        // is launched, and FLAG_ACTIVITY_NEW_TASK is required because it is
                        // started from the application context.
                        if (powerManager.isInteractive()) {
                            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyApp:ServiceJob_1");
                            wakeLock.acquire();
                            wakeLock.release();
                        } else {
                            Logger.i("Wake up mode", "Wake up from idle", true);
                            Intent dialogIntent = new Intent(context, Activity_EmptyScreen.class);
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(dialogIntent);
                        }
                    }
                }

                // State 3 starts the service without stopping it, states 2 and 4 stop it and then
                // start it, and any other state leaves it alone.
                int rez = ForceStopAnalyzer.get_eco_state(context);
                if (rez == 3) {
                    if (!Pref.getBoolean("pref_job", false)) {
                        Intent msgIntent = new Intent(context, Service_OneTimeGps.class);
                        job_id = 5;
                        CustomTools.start_service(context, msgIntent, job_id);
                    } else {
                        String serviceName = "Service_OneTimeGps";
                        job_id = 5;
                        CustomTools.start_service(context, serviceName, null, StartJobService.class, job_id);
                    }
                } else {
                    if (rez == 2 || rez == 4) {
                        Commons.stopService(context,Service_OneTimeGps.class);
                        if (!Pref.getBoolean("pref_job", false)) {
                            Intent msgIntent = new Intent(context, Service_OneTimeGps.class);
                            job_id = 5;
                            CustomTools.start_service(context, msgIntent, job_id);
                        } else {
                            String serviceName = "Service_OneTimeGps";
                            job_id = 5;
                            CustomTools.start_service(context, serviceName, null, StartJobService.class, job_id);
                        }
                    }
                }
            }
        }

        Logger.i(Tag,"Set restart myself",true);
        // The delay is the send time for "310" in seconds, and the job is rescheduled with no
        // extras. This runs on every path, so the chain continues whatever the mode.
        long big_alarm_time = Commons.GetSendTime(context, Pref, "310");
        CustomTools.start_job(context, Job_OneTimeGpsChecker.class, null, TimeUnit.SECONDS.toMillis(big_alarm_time), Tag);
        // Returning false tells the system the work is already done, so no jobFinished call is
        // needed.
        return false;
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.i(Tag,"Stop job",true);
        // Returning false means the system does not reschedule a job it stopped; only the
        // start_job chain brings it back.
        return false;
    }
}
