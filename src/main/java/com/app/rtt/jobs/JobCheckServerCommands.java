/*
 * A JobScheduler job that asks GCMIntentService to fetch and run the server commands by sending it
 * the cmd message, the only message that service acts on.
 */
package com.app.rtt.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.app.rtt.gcm.GCMIntentService;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/**
 * The pref_job form of Alarm_Check_Server_Commands.
 */
public class JobCheckServerCommands extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.i("RTT_ServerControl", "Check server commands", true);
        Intent msgIntent = new Intent(getApplicationContext(), GCMIntentService.class);
        msgIntent.putExtra("message", "cmd");
        CustomTools.start_service(getApplicationContext(), msgIntent, 0);
        // The job is done once the service is started; the fetch itself runs there.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
