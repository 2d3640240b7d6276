/*
 * Runs the main screen, where the user picks eco or full tracking and starts or stops the tracker.
 * All state lives in the default shared preferences (econom_mode, switch_mode, restart_service,
 * Service_start_type); onCreate, updateButtons and ModeMenuListener all read and write it. A mode
 * change from the popup ends with a "com.app.rtt.ecomode" broadcast. The activity listens for that
 * broadcast only between onResume and onPause, and then redraws both buttons from the preferences.
 * The start button chooses between start and stop by isTrackerRunning, which checks
 * restart_service and then the pending job list.
 */
package com.app.realtimetracker;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.helps.UpdateHelpActivity;
import com.app.rtt.jobs.JobSwitchChecker;
import com.app.rtt.jobs.Job_OneTimeGpsChecker;
import com.app.rtt.settings.Activity_WiFi;
import com.app.rtt.settings.SiteEventsActivity;
import com.app.rtt.settings.SmsUtils;
import com.app.rtt.settings.WakeUpSettingsActivity;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Main screen: the eco/full mode button with its popup, start/stop and the settings menu.
 */
public class Activity_RealTimeTracker extends AppCompatActivity {
    private static final String Tag = "RTT_Main_Screen";

    /**
     * Set in onCreate and shared with ModeMenuListener, which reaches them through its activity
     * reference, so they must not be read before onCreate has run.
     */
    SharedPreferences settings;
    SharedPreferences.Editor settings_editor;
    ImageButton ecoButton;
    private Button startButton;
    /**
     * A single instance, so onPause unregisters the same object that onResume registered.
     */
    private final BroadcastReceiver ecoReceiver = new EcoModeReceiver();

    /**
     * An inner, non-static class so it can call updateButtons of the enclosing activity.
     */
    class EcoModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateButtons();
        }
    }

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        // Runs before setContentView so the layout is inflated with resources of the chosen
        // language.
        Commons.initLocale(this);
        setContentView(R.layout.main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = settings.edit();

        ecoButton = findViewById(R.id.btn_eco);
        ecoButton.setOnClickListener(v -> {
            // A new popup is built on each tap and anchored to the tapped button.
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenuInflater().inflate(R.menu.eco_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new ModeMenuListener(this));
            popup.show();
        });

        startButton = findViewById(R.id.btn_start);
        startButton.setOnClickListener(v -> {
            // A running tracker is stopped with event param "1"; StopTracker is called with
            // sendEvent true, so it also records event 101.
            if (isTrackerRunning()) {
                Logger.i(Tag, "Stop tracker", true);
                Commons.StopTracker(this, true, Tag, "1");
                startButton.setText(R.string.main_start);
            } else {
                Logger.i(Tag, "Start tracker", true);
                // Eco gives 2 and full gives 4, the same mapping ExecuteAction uses. It is
                // committed before StartTracker so the event 100 that StartTracker records carries
                // this start type.
                settings_editor.putInt("Service_start_type", settings.getBoolean("econom_mode", false) ? 2 : 4);
                settings_editor.commit();
                StartSettings startSettings = new StartSettings(this, Tag);
                startSettings.setEventParam("1");
                Commons.StartTracker(startSettings);
                startButton.setText(R.string.main_stop);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Changes made while paused never reached the receiver, so the buttons are redrawn from
        // the preferences on each resume.
        updateButtons();
        IntentFilter filter = new IntentFilter("com.app.rtt.ecomode");
        // From Android 13 a receiver registered at runtime must state whether it is exported; not
        // exported keeps out broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(ecoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(ecoReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume; broadcasts sent while paused are missed, which is
        // why onResume calls updateButtons.
        unregisterReceiver(ecoReceiver);
    }

    private void updateButtons() {
        // While a switch is in progress the button stays disabled.
        boolean switching = settings.getBoolean("switch_mode", false);
        ecoButton.setEnabled(!switching);
        if (switching)
            ecoButton.setImageResource(R.drawable.ic_eco_disabled);
        else
            ecoButton.setImageResource(settings.getBoolean("econom_mode", false) ? R.drawable.ic_eco_full : R.drawable.ic_eco_empty);
        // The label follows the real tracker state, not the last tap.
        startButton.setText(isTrackerRunning() ? R.string.main_stop : R.string.main_start);
    }

    // Full mode runs while restart_service is set, eco mode while its job is scheduled.
    private boolean isTrackerRunning() {
        // StartTracker sets this flag in full mode and StopTracker clears it, so full mode is
        // detected without querying the system.
        if (settings.getBoolean("restart_service", false))
            return true;
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Eco mode sets no flag and is recognized only by a pending Job_OneTimeGpsChecker. Once
        // that job has run and is no longer pending, this returns false.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(Job_OneTimeGpsChecker.class.getName()))
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each known item opens its screen or dialog and returns true. Any other id goes to the
        // superclass, which handles items such as Up.
        if (id == R.id.menu_about)
            startActivity(new Intent(this, Activity_About.class));
        else if (id == R.id.menu_instructions)
            startActivity(new Intent(this, Activity_Instructions.class));
        else if (id == R.id.menu_help)
            startActivity(new Intent(this, UpdateHelpActivity.class));
        else if (id == R.id.menu_wifi)
            startActivity(new Intent(this, Activity_WiFi.class));
        else if (id == R.id.menu_events)
            startActivity(new Intent(this, SiteEventsActivity.class));
        else if (id == R.id.menu_wakeup)
            startActivity(new Intent(this, WakeUpSettingsActivity.class));
        else if (id == R.id.menu_sos)
            SmsUtils.showSosParams(this);
        else if (id == R.id.menu_sms)
            SmsUtils.showSmsParams(this);
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Handles the full and eco items of the mode popup menu.
     */
    static class ModeMenuListener implements PopupMenu.OnMenuItemClickListener
    {
        /**
         * Gives access to the activity's preferences, editor and eco button; the listener holds no
         * state of its own.
         */
        final Activity_RealTimeTracker activity;

        ModeMenuListener(final Activity_RealTimeTracker activity) {
            this.activity = activity;
        }

        public boolean onMenuItemClick(MenuItem item) {
            // Going to full mode draws the empty eco icon and the grey battery on every widget
            // before the preference changes.
            if(item.getItemId() == R.id.id_full_mode){
                // Choosing the mode already in effect returns before anything changes, so no broadcast
                // is sent.
                if(!activity.settings.getBoolean("econom_mode", false)){
                    return true; //уже режим макс точности
                }

                this.activity.ecoButton.setImageResource(R.drawable.ic_eco_empty);
                Commons.UpdateWidgetButton(this.activity.getApplicationContext(),
                        R.id.widget_btn_eco, R.drawable.wd_battery_grey);

                // In live mode (Service_start_type 0) the preference is committed at once; in other
                // modes it is changed through the switch below.
                if(activity.settings.getInt("Service_start_type", -1) == 0){
                    //в режиме live если переходим в режим макс точки, сразу фиксируем изменение
                    activity.settings_editor.putBoolean("econom_mode", false);
                    // commit is synchronous, so the broadcast sent at the end already sees the new
                    // value.
                    activity.settings_editor.commit();
                }
            }

            // Mirrors the full-mode branch: the full eco icon and the green widget battery.
            if(item.getItemId() == R.id.id_eco_mode){
                if(activity.settings.getBoolean("econom_mode", false)){ //уже режим экономии
                    return true;
                }

                this.activity.ecoButton.setImageResource(R.drawable.ic_eco_full);

                Commons.UpdateWidgetButton(this.activity.getApplicationContext(),
                        R.id.widget_btn_eco, R.drawable.wd_battery_green);

                if(activity.settings.getInt("Service_start_type", -1) == 0){
                    //в режиме live если переходим в режим экономии, сразу фиксируем изменение
                    activity.settings_editor.putBoolean("econom_mode", true);
                    // Written at once, like the full-mode branch, because live mode never enters
                    // the switch block below.
                    activity.settings_editor.commit();
                }
            }


            // Outside live mode, switch_mode marks a switch in progress. The eco button stays disabled
            // and later taps are ignored until the flag is cleared.
            if(activity.settings.getInt("Service_start_type", -1) != 0){ //вне режима live переключение через switch
                Logger.i(Tag, "Switch mode", true);
                // Worked case: econom_mode is false, the user picks eco outside live mode, and
                // switch_mode is false. The button is disabled, switch_mode is committed,
                // SwitchEcoMode flips econom_mode to true and stops the tracker, and about 2 s
                // later the checker starts the tracker in eco mode and clears switch_mode.
                if(activity.settings.getBoolean("switch_mode", false) == false){
                    activity.ecoButton.setEnabled(false);
                    activity.ecoButton.setImageResource(R.drawable.ic_eco_disabled);
                    activity.settings_editor.putBoolean("switch_mode", true);
                    // Committed before SwitchEcoMode and before the broadcast below, so
                    // updateButtons shows the disabled icon while the switch runs.
                    activity.settings_editor.commit();
                    Commons.SwitchEcoMode(activity, Tag, "1");

                    // The checker runs about 2 seconds later, through an alarm or a job depending on
                    // pref_job.
                    if(!activity.settings.getBoolean("pref_job", false)){
                        // Alarm_Switch_Checker starts the tracker, commits switch_mode false and
                        // sends the ecomode broadcast, which re-enables the button.
                        CustomTools.start_alarm(activity, new Intent(activity, Alarm_Switch_Checker.class), Tag, 13, 2);
                    } else {
                        CustomTools.start_job(activity.getApplicationContext(), JobSwitchChecker.class, null, TimeUnit.SECONDS.toMillis(2), Tag);
                    }


                } else{
                    // The second tap changes nothing here but still reaches the broadcast below.
                    Logger.i(Tag, "swith mode is already in progress", true);
                }
            }



            // Sent even when a switch is already in progress, so listeners refresh either way.
            Intent mIntent = new Intent();
            mIntent.setAction("com.app.rtt.ecomode");
            // Reaches this activity's EcoModeReceiver while it is resumed, and any other receiver
            // of the action.
            activity.sendBroadcast(mIntent);

            // The click counts as handled in every branch.
            return true;
        }
    }
}
