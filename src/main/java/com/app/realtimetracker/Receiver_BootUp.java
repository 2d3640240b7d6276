/*
 * Restores the tracker after a device boot. It restarts the scheduler alarms and sets the
 * wifi_boot flag so that Receiver_NetworkChange ignores the first connectivity broadcast. Next,
 * pref_autostart_new decides whether the tracker is restored, always started or stopped. After
 * that it schedules a check for pending server commands when credentials are stored, and re-sends
 * SMS_RECEIVED on pre-Android 6 phones with a ready SIM. Last, on Android 8+ it starts WifiService
 * in the foreground if any Wi-Fi or power action is configured.
 */
package com.app.realtimetracker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.app.rtt.gcm.Alarm_Check_Server_Commands;
import com.app.rtt.gcm.WifiService;
import com.app.rtt.jobs.JobCheckServerCommands;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Restores tracker state and scheduled tasks after device boot
 */
public class Receiver_BootUp extends BroadcastReceiver {

    private final static String Tag = "RTT_BootUp";

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent arg1) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        // wifi_boot is committed before any tracker work; Receiver_NetworkChange skips its Wi-Fi
        // action logic while the flag is true and clears it one second later.
        Logger.i(Tag, "BootUp Started", true);
        //restart all alarms
        com.lorvito.sheduler.Commons.RestartAllAlarms(context);
        //wifi
        settings.edit().putBoolean("wifi_boot", true).commit();

        // The value is stored as a string, so Integer.valueOf parses it. A value of 1 (the
        // default) restores the previous state, 2 always starts, and any other number stops the
        // tracker.
        int autostart = Integer.valueOf(settings.getString("pref_autostart_new", "1"));

        if (autostart == 1) {

            boolean go_to_autostart;
            //for old services
            int type = settings.getInt("Service_start_type", -1);

            // A missing type (-1) or type 0 falls back to the legacy work_before_reboot flag. That
            // flag is then removed, so it is read at most once.
            if (type == 0 || type < 0) {
                if (settings.getBoolean("work_before_reboot", false)) {
                    Logger.i(Tag, "Tracker was running before reboot", true);
                    go_to_autostart = true;
                } else {
                    Logger.i(Tag, "Tracker was not running before reboot", true);
                    go_to_autostart = false;
                }
                // remove old preference
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.remove("work_before_reboot");
                editor.commit();
            } else {
                Logger.i(Tag, "type not empty", false);
                // Type 4 autostarts only if restart_service is true, while every other positive
                // type always autostarts. For example, type 4 with restart_service false gives no
                // start, and type 2 gives a start.
                boolean was_restarted = settings.getBoolean("restart_service", false);
                if (type == 4 && was_restarted) {
                    Logger.i(Tag, "full time mode was running before reboot", true);
                    go_to_autostart = true;
                } else if (type == 4 && !was_restarted) {
                    Logger.i(Tag, "type is full time mode, but not restart", true);
                    go_to_autostart = false;
                } else {
                    Logger.i(Tag, "another type of tracker was running before reboot", true);
                    go_to_autostart = true;
                }
            }

            // Nothing is started if either GPS service is already running, so a restore never
            // launches a second tracker instance.
            if (go_to_autostart && (!Service_Manager.isServiceRunning(context, context.getPackageName(), "com.app.realtimetracker.Service_AllTimeGps"))
                    && (!Service_Manager.isServiceRunning(context, context.getPackageName(), "com.app.realtimetracker.Service_OneTimeGps"))) {
                Logger.i(Tag, "Boot after start ok", true);

                StartSettings startSettings = new StartSettings(context, Tag);
                startSettings.setEventParam("7");
                startSettings.setPauseTime(40);
                // Service_start_type is reset to 0 before StartTracker is called, so the next
                // boot's decision starts from the legacy branch.
                settings.edit().putInt("Service_start_type", 0).commit();
                Commons.StartTracker(startSettings);
            }

        } else if (autostart == 2) {

            // start_after_update is consumed here: when it is true, the flag is cleared and this
            // one boot start is skipped.
            if (settings.getBoolean("start_after_update", false)) {
                settings.edit().putBoolean("start_after_update", false).commit();
            } else {
                Logger.i(Tag, "Preference autostart enabled, mode start always", true);
                StartSettings startSettings = new StartSettings(context, Tag);
                startSettings.setEventParam("7");
                startSettings.setPauseTime(40);
                Commons.StartTracker(startSettings);
            }

        } else {


            Logger.i(Tag, "Preference autostart disabled", true);
            // This branch is reached for any autostart value other than 1 or 2.
            Commons.StopTracker(context, true, Tag, "0");
        }

        //check pending server commands
        if (settings.getBoolean("pref_server_control", true)) {

            String lgt_login = settings.getString("pref_lgt_login", "");
            String lgt_passwd = settings.getString("pref_lgt_passwd", "");
            // The server-command check is scheduled only when server control is on (default true)
            // and both login and password are non-empty.
            if (!lgt_login.equals("") && !lgt_passwd.equals("")) {

                // pref_job selects between an alarm-based check and a JobScheduler-style job; the
                // job runs after a 5 second delay.
                if (!settings.getBoolean("pref_job", false)) {

                    Intent alarm = new Intent(context, Alarm_Check_Server_Commands.class);
                    CustomTools.start_alarm(context, alarm, "RTT_Application", 13, 5);

                } else {

                    CustomTools.start_job(context, JobCheckServerCommands.class, null, TimeUnit.SECONDS.toMillis(5), "RTT_Application");

                }
            }

        }

        //for SMS
        PackageManager mgr = context.getPackageManager();
        boolean is_phone = mgr.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // SMS_RECEIVED is only re-broadcast on telephony devices below Android 6 with the SIM in
        // READY state. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in stopped
        // packages.
        if (is_phone && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            boolean status = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
            if (status) {
                Logger.i(Tag, "SMS_RECEIVED notification", true);
                Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
                i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(i);
            }

        } else {
            // Each reason is checked and logged on its own, so several lines can appear for one
            // boot. The permission check is only logged here and does not gate the branch above.
            if (!is_phone)
                Logger.i(Tag, "Not phone module", true);

            if (!CustomTools.check_permission(context, Manifest.permission.RECEIVE_SMS))
                Logger.i(Tag, "SMS permition disabled", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                Logger.i(Tag, "Not actual for Android 6+", true);

        }
        //for Wi-Fi and external power actions
        if (((settings.getString("wifi_actions", "").length() != 0 && settings.getBoolean("wifi_switch_enabled", false))
                || settings.getBoolean("pref_event_poweron", false)
                || settings.getBoolean("pref_event_poweroff", false)
                || !settings.getString("power_connected", "0").equals("0")
                || !settings.getString("power_disconnected", "0").equals("0"))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs only on Android 8+, when Wi-Fi actions exist and the Wi-Fi switch is
            // enabled, or when any power connect or disconnect event or action is set.
            Intent intent = new Intent(context, WifiService.class);
            context.startForegroundService(intent);
        }
    }
}
