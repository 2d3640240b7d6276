/*
 * Collects the static helpers used by the activities, services and receivers; all state they share
 * sits in the default shared preferences. StartTracker, StopTracker and SwitchEcoMode form the
 * tracker's life cycle. StartTracker sets restart_service and runs Service_AllTimeGps with a
 * checker for full mode, or schedules the one-time job for eco mode. StopTracker clears the flag
 * and stops both services, the full-mode alarm and both jobs. SwitchEcoMode flips econom_mode and
 * then stops the tracker, leaving the restart to the switch checker. ExecuteAction maps external
 * action codes onto these calls; the remaining helpers handle locale, dialogs, send intervals, the
 * widget, waking the device and the foreground notification.
 */
package com.app.realtimetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Window;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.app.rtt.events.Events;
import com.app.rtt.jobs.JobAllTimeGpsChecker;
import com.app.rtt.jobs.Job_OneTimeGpsChecker;
import com.app.rtt.settings.Activity_WiFi;
import com.app.rtt.widgets.TrackerWidget;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers of the app: locale, dialogs, send intervals, the widget button, and starting,
 * stopping and switching the tracker.
 */
public class Commons {
    private static final String Tag = "RTT_Commons";

    /**
     * Applies the language in pref_language; "" keeps the device's language.
     */
    public static void initLocale(Context context) {
        // Locale.setDefault changes the process-wide default, so formatting elsewhere follows the
        // chosen language too.
        Locale locale = new Locale(getCurrentLocale(context));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // Updates only this context's resources, which is why the activity calls this before
        // inflating its layout.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String getCurrentLocale(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_language", "");
        if (lang.equals("")) {
            // An empty preference falls back to the language of the system's first locale, for
            // example "de" on a German device.
            lang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        }
        return lang;
    }

    public static void showAlertDialog(Context context, String message) {
        // A null listener means the OK button only dismisses the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * A dialog without title holding the given layout; the caller shows it.
     */
    public static Dialog init_alert(Context context, Activity activity, int layout) {
        Dialog dlg = new Dialog(activity);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(layout);
        return dlg;
    }

    public static void stopService(Context context, Class<?> cls) {
        context.stopService(new Intent(context, cls));
    }

    /**
     * True for a platform other than the default one, the same test as the About screen.
     */
    public static boolean isHostingUser(Context context) {
        String m_platform = PreferenceManager.getDefaultSharedPreferences(context).getString("m_platform", "");
        // An empty value or the default platform name, in any letter case, gives false; any other
        // stored platform gives true.
        return !(m_platform.equals("") || m_platform.equalsIgnoreCase("tracker-service.example"));
    }

    /**
     * Seconds between sends for an event, from the string preference send_time_<eventId>; unset
     * or not a number gives 60.
     */
    public static int GetSendTime(Context context, SharedPreferences settings, String eventId) {
        try {
            // The value is stored as a string. "30" gives 30, a missing key falls back to "60" and
            // gives 60, and "abc" throws and is caught below. Callers multiply the result by 1000L
            // to get milliseconds.
            return Integer.parseInt(settings.getString("send_time_" + eventId, "60"));
        } catch (NumberFormatException e) {
            Logger.e(Tag, "", e, true);
            return 60;
        }
    }

    public static void UpdateWidgetButton(Context context, int viewId, int drawable) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Builds a complete view set and changes one image in it, then pushes it to every placed
        // widget; with no widgets the id array is empty.
        RemoteViews views = TrackerWidget.buildViews(context);
        views.setImageViewResource(viewId, drawable);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, TrackerWidget.class)), views);
    }

    /**
     * With pref_wakeup_device set: a screen wake lock held for the given seconds when the device
     * is interactive, else the dimmed empty screen.
     */
    public static void wake_up_from_idle(Context context, int seconds) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_wakeup_device", false)) {
            return;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // An interactive device gets a timed screen wake lock. acquire with a timeout releases
        // itself after the given seconds, so nothing here releases it.
        if (powerManager.isInteractive()) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyApp:WakeUp");
            wakeLock.acquire(TimeUnit.SECONDS.toMillis(seconds));
        } else {
            Logger.i("Wake up mode", "Wake up from idle", true);
            Intent dialogIntent = new Intent(context, Activity_EmptyScreen.class);
            // The flag is needed because the context may be a service or receiver rather than an
            // activity.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);
        }
    }

    /**
     * After the pause, starts full mode (Service_AllTimeGps and its watchdog) or eco mode (the
     * one-time job) by econom_mode, and records event 100.
     */
    public static void StartTracker(final StartSettings startSettings) {
        // The application context keeps a delayed runnable from holding the caller's activity.
        final Context context = startSettings.getContext().getApplicationContext();
        final String tag = startSettings.getTag();
        // Preferences are read when the runnable runs, so after a pause it sees the values current
        // at that moment.
        Runnable start = () -> {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean job = settings.getBoolean("pref_job", false);
            if (!settings.getBoolean("econom_mode", false)) {
                Logger.i(tag, "Start full mode", true);
                // Committed before anything starts, so isTrackerRunning reports full mode at once.
                settings.edit().putBoolean("restart_service", true).commit();
                if (!job) {
                    // Without pref_job, the service is started directly and
                    // Alarm_AllTimeGpsChecker is scheduled as its watchdog.
                    CustomTools.start_service(context, new Intent(context, Service_AllTimeGps.class), 10);
                    CustomTools.start_alarm(context, new Intent(context, Alarm_AllTimeGpsChecker.class), tag, 13, 60);
                } else {
                    // With pref_job, the service is launched through StartJobService, and
                    // JobAllTimeGpsChecker is scheduled 60 s ahead.
                    CustomTools.start_service(context, "Service_AllTimeGps", null, StartJobService.class, 10);
                    CustomTools.start_job(context, JobAllTimeGpsChecker.class, null, TimeUnit.SECONDS.toMillis(60), tag);
                }
            } else {
                Logger.i(tag, "Start eco mode", true);
                // Eco mode schedules the job with no delay and leaves restart_service as it is, so
                // the main screen detects eco mode only through the pending job.
                CustomTools.start_job(context, Job_OneTimeGpsChecker.class, null, 0, tag);
            }
            // Event 100 records a start; an unset Service_start_type is recorded as 0.
            Events.makeEvent(context, settings.getInt("Service_start_type", 0), 100, startSettings.getEventParam());
        };
        // A pause of 5 posts the start to the main thread 5000 ms later; 0 or less runs it at once
        // on the caller's thread.
        if (startSettings.getPauseTime() > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(start, TimeUnit.SECONDS.toMillis(startSettings.getPauseTime()));
        } else {
            start.run();
        }
    }

    public static void StopTracker(Context context, boolean sendEvent, String tag, String eventParam) {
        Logger.i(tag, "Stop tracker", true);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Cleared first, so isTrackerRunning reports stopped even while the services are still
        // shutting down.
        settings.edit().putBoolean("restart_service", false).commit();
        // Every service, alarm and job of both modes is stopped whatever mode is current, so one
        // call ends either mode.
        stopService(context, Service_AllTimeGps.class);
        stopService(context, Service_OneTimeGps.class);
        CustomTools.stop_alarm(context, new Intent(context, Alarm_AllTimeGpsChecker.class), tag);
        CustomTools.stop_job(context, JobAllTimeGpsChecker.class, tag);
        CustomTools.stop_job(context, Job_OneTimeGpsChecker.class, tag);
        if (sendEvent) {
            // Event 101 records a stop and is skipped when sendEvent is false.
            Events.makeEvent(context, settings.getInt("Service_start_type", 0), 101, eventParam);
        }
    }

    /**
     * Flips econom_mode and stops the tracker; the switch checker starts it again in the new mode.
     */
    public static void SwitchEcoMode(Activity activity, String tag, String eventParam) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // The flip is committed synchronously, so the later restart by the switch checker reads
        // the new mode.
        settings.edit().putBoolean("econom_mode", !settings.getBoolean("econom_mode", false)).commit();
        StopTracker(activity, true, tag, eventParam);
    }

    /**
     * Runs an action code of Activity_WiFi.ACTION_*, from Wi-Fi and power actions, schedules and
     * server commands.
     */
    public static void ExecuteAction(Context context, int action, String tag) {
        Logger.i(tag, "Execute action " + action, true);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        switch (action) {
            case Activity_WiFi.ACTION_START_FULL:
            case Activity_WiFi.ACTION_START_ECO:
                boolean eco = action == Activity_WiFi.ACTION_START_ECO;
                // Eco sets start type 2 and full sets 4, the same as the main screen's start
                // button, and both values are written in a single commit before starting.
                settings.edit().putBoolean("econom_mode", eco).putInt("Service_start_type", eco ? 2 : 4).commit();
                // No event param is set here, unlike the main screen, which passes "1".
                StartTracker(new StartSettings(context, tag));
                break;
            case Activity_WiFi.ACTION_STOP:
                // Stops with event param "0", telling these stops apart from the "1" sent by the
                // main screen.
                StopTracker(context, true, tag, "0");
                break;
            case Activity_WiFi.ACTION_START_SEND:
                // The stopself extra makes Service_Send stop itself after one pass.
                CustomTools.start_service(context, new Intent(context, Service_Send.class).putExtra("stopself", true), 3);
                break;
            case Activity_WiFi.ACTION_START_ONE_SEND:
                CustomTools.start_service(context, new Intent(context, Service_OneTimeGps.class), 5);
                // A code with no case leaves the switch without doing anything beyond the log line
                // above.
                break;
        }
    }

    /** From Android O a started service must run in the foreground, with this notification. */
    public static void start_foreground(Service service, int id, int text) {
        // Below Android O nothing happens and the service runs as an ordinary started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = service.getString(R.string.notification_send_service_channel_id);
            NotificationChannel mChannel = new NotificationChannel(channelId,
                    service.getString(R.string.notification_send_service_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(service.getString(R.string.notification_send_service_channel_desc));
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists does not add a second one, so each
            // service start can call this.
            notificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(service.getApplicationContext(), channelId)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(service.getString(text))
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(service.getText(R.string.app_name))
                    .setOngoing(true)
                    .build();
            // Each service in these files passes its own id, so the three notifications do not
            // replace one another.
            service.startForeground(id, notification);
        }
    }
}
