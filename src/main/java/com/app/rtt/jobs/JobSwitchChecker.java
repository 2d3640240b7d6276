/*
 * When the job fires, it starts the tracker, clears switch_mode and announces com.app.rtt.ecomode,
 * in that order, then reports the job finished.
 */
package com.app.rtt.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.StartSettings;
import com.lib.logger.Logger;

/**
 * The job form of Alarm_Switch_Checker (with pref_job).
 */
public class JobSwitchChecker extends JobService {
    private static final String Tag = "RTTJobSwitchChecker";

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.i(Tag, "Start tracker after switch", true);
        Context context = getApplicationContext();
        StartSettings startSettings = new StartSettings(context, Tag);
        // Event parameter "1" replaces the default "0" that StartSettings records; the pause stays
        // at 0 seconds.
        startSettings.setEventParam("1");
        Commons.StartTracker(startSettings);
        // commit writes synchronously, so switch_mode is already false when the ecomode broadcast
        // goes out.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("switch_mode", false).commit();
        context.sendBroadcast(new Intent("com.app.rtt.ecomode"));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
