package com.app.realtimetracker;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.app.rtt.jobs.JobSwitchChecker;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Handles the full and eco items of the mode popup menu.
 */
class Activity_RealTimeTracker$9 implements PopupMenu.OnMenuItemClickListener
{
    private static final String Tag = "RTT_Main_Screen";

    final Activity_RealTimeTracker activity;

    Activity_RealTimeTracker$9(final Activity_RealTimeTracker activity) {
        this.activity = activity;
    }

    public boolean onMenuItemClick(MenuItem item) {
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
                activity.settings_editor.commit();
            }
        }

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
                activity.settings_editor.commit();
            }
        }


        // Outside live mode, switch_mode marks a switch in progress. The eco button stays disabled
        // and later taps are ignored until the flag is cleared.
        if(activity.settings.getInt("Service_start_type", -1) != 0){ //вне режима live переключение через switch
            Logger.i(Tag, "Switch mode", true);
            if(activity.settings.getBoolean("switch_mode", false) == false){
                activity.ecoButton.setEnabled(false);
                activity.ecoButton.setImageResource(R.drawable.ic_eco_disabled);
                activity.settings_editor.putBoolean("switch_mode", true);
                activity.settings_editor.commit();
                Commons.SwitchEcoMode(activity, Tag, "1");

                // The checker runs about 2 seconds later, through an alarm or a job depending on
                // pref_job.
                if(!activity.settings.getBoolean("pref_job", false)){
                    CustomTools.start_alarm(activity, new Intent(activity, Alarm_Switch_Checker.class), Tag, 13, 2);
                } else {
                    CustomTools.start_job(activity.getApplicationContext(), JobSwitchChecker.class, null, TimeUnit.SECONDS.toMillis(2), Tag);
                }


            } else{
                Logger.i(Tag, "swith mode is already in progress", true);
            }
        }



        // Sent even when a switch is already in progress, so listeners refresh either way.
        Intent mIntent = new Intent();
        mIntent.setAction("com.app.rtt.ecomode");
        activity.sendBroadcast(mIntent);

        return true;
    }
}
