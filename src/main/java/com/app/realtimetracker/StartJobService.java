/*
 * A scheduled job that turns its service_name extra into a component in this package and starts it
 * through CustomTools; without the extra it only logs.
 */
package com.app.realtimetracker;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/** Job that starts the service com.app.realtimetracker.<service_name> named in its extras. */
public class StartJobService extends JobService {
    private static final String Tag = "RTT_StartJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        String name = params.getExtras().getString("service_name");
        Logger.i(Tag, "Start " + name, true);
        if (name != null) {
            Intent intent = new Intent();
            // The extra is a bare class name, so "Service_Send" becomes
            // com.app.realtimetracker.Service_Send.
            intent.setClassName(getApplicationContext(), "com.app.realtimetracker." + name);
            CustomTools.start_service(getApplicationContext(), intent, 0);
        }
        // Returning false tells JobScheduler the work is finished once the service has been
        // started.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
