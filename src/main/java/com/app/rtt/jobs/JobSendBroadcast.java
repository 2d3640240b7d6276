/*
 * Relays a scheduled job into an implicit broadcast, so a job can trigger any receiver listening
 * for the stored action string.
 */
package com.app.rtt.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lib.logger.Logger;

/** Job that sends the broadcast whose action is its "intent" extra. */
public class JobSendBroadcast extends JobService {

    private static final String Tag = "RTT_JobSendBroadcast";

    @Override
    public boolean onStartJob(JobParameters params) {
        String action = params.getExtras().getString("intent");
        Logger.i(Tag, "Send " + action, true);
        if (action != null) {
            // The intent carries only the action, with no extras or target package.
            sendBroadcast(new Intent(action));
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
