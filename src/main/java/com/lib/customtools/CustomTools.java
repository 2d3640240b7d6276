/*
 * Static helpers shared across the app: exact alarms delivered as broadcasts, JobScheduler jobs,
 * service starts, a permission check, a connectivity check, a toast and a date string. stop_alarm
 * finds an alarm from start_alarm only when the intent matches and the request code was 13.
 * stop_job finds a job from start_job because both derive the job id from the class name's
 * hashCode. Most steps log through Logger.
 */
package com.lib.customtools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PersistableBundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CustomTools {

    /** Broadcasts intent as given after seconds, exact and allowed while idle. */
    public static void start_alarm(Context context, Intent intent, String tag, int requestCode, int seconds) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With an equal intent and request code the same PendingIntent is reused, with its extras
        // updated, and AlarmManager replaces the alarm already set for it instead of adding a
        // second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The long literal widens the product, so large second counts cannot overflow int; for
        // example, seconds 2 gives now plus 2000 ms.
        long time = System.currentTimeMillis() + seconds * 1000L;
        Logger.i(tag, "start_alarm in " + seconds + " s", true);
        try {
            // setExactAndAllowWhileIdle exists from API 23 and still fires while the device dozes;
            // older versions fall back to setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
            }
        } catch (SecurityException e) {
            // From API 31 exact alarms need the user's permission; without it the alarm is inexact.
            Logger.e(tag, "", e, true);
            // The fallback keeps the same time and PendingIntent, so stop_alarm can still cancel
            // the alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        }
    }

    /** Cancels the alarm of intent. Every caller arms its alarms with request code 13. */
    public static void stop_alarm(Context context, Intent intent, String tag) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled. Matching compares the intent's action, data, type, component and
        // categories, not its extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, 13, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        Logger.i(tag, "stop_alarm " + (pi != null), true);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            // Cancelling the PendingIntent as well removes it, so a second stop_alarm for the same
            // intent finds nothing and logs false.
            pi.cancel();
        }
    }

    /** Schedules jobService to run after delayMillis. One job id per job class. */
    public static void start_job(Context context, Class<?> jobService, PersistableBundle extras, long delayMillis, String tag) {
        // The job id is the class name's hashCode, so stop_job can find the job from the class
        // alone, and scheduling the same class again replaces the pending job. Equal minimum
        // latency and deadline make the job due at exactly delayMillis.
        JobInfo.Builder builder = new JobInfo.Builder(jobService.getName().hashCode(), new ComponentName(context, jobService))
                .setMinimumLatency(delayMillis)
                .setOverrideDeadline(delayMillis);
        if (extras != null) {
            builder.setExtras(extras);
        }
        // schedule returns JobScheduler.RESULT_SUCCESS (1) or RESULT_FAILURE (0), and the result
        // is only logged.
        int rez = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
        Logger.i(tag, "start_job " + jobService.getSimpleName() + " = " + rez, true);
    }

    public static void stop_job(Context context, Class<?> jobService, String tag) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(jobService.getName().hashCode());
        Logger.i(tag, "stop_job " + jobService.getSimpleName(), true);
    }

    /** Starts the service of intent, in the foreground from API 26. */
    public static void start_service(Context context, Intent intent, int id) {
        Logger.i("RTT_CustomTools", "start_service " + intent.getComponent() + " id = " + id, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a background app may not call startService. A service started with
            // startForegroundService must call startForeground soon after it starts. id is used
            // only in the log line.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Schedules jobClass (StartJobService) at once with "service_name" in its extras. */
    public static void start_service(Context context, String serviceName, PersistableBundle extras, Class<?> jobClass, int jobId) {
        // Copying into a new bundle leaves the caller's extras unchanged when "service_name" is
        // added; null extras give a bundle that holds only that key.
        PersistableBundle bundle = extras != null ? new PersistableBundle(extras) : new PersistableBundle();
        bundle.putString("service_name", serviceName);
        // A deadline of 0 lets the job run as soon as the scheduler allows. A pending job with the
        // same jobId is replaced.
        JobInfo job = new JobInfo.Builder(jobId, new ComponentName(context, jobClass))
                .setExtras(bundle)
                .setOverrideDeadline(0)
                .build();
        int rez = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
        Logger.i("RTT_CustomTools", "start_service job " + serviceName + " = " + rez, true);
    }

    public static boolean check_permission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean haveNetworkConnection(Context context, String tag) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network both count as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        Logger.i(tag, "haveNetworkConnection = " + connected, true);
        return connected;
    }

    public static void ShowToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** Today plus dayOffset days as dd, MM and yyyy joined by separator. */
    public static String get_current_date(String separator, int dayOffset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over months and years: on the last day of a month, dayOffset 1 gives
        // day 01 of the next month, and the year moves on in December. Locale.US keeps the digits
        // ASCII.
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return new SimpleDateFormat("dd" + separator + "MM" + separator + "yyyy", Locale.US).format(c.getTime());
    }
}
