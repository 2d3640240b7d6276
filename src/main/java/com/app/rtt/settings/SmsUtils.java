/*
 * Static helpers that the settings screens call to open the SMS and SOS settings activities, show
 * a one-button notice that remote SMS is unavailable, send a location text message and start an
 * update check. The class keeps no state, so each call stands alone and needs only the caller's
 * Context.
 */
package com.app.rtt.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.app.lgtregistration.R;
import com.app.realtimetracker.Commons;
import com.app.rtt.location.LocationData;
import com.lorvito.updater.CheckVersionTask;

public class SmsUtils {

    /**
     * Starting an Activity from a non-Activity Context without FLAG_ACTIVITY_NEW_TASK throws on
     * Android, so callers should pass an Activity here and in showSosParams.
     */
    static public void showSmsParams(Context context){
        Intent intent = new Intent(context,Activity_Settings_SMS.class);
        context.startActivity(intent);
    }


    static public void showSosParams(Context context){
        Intent intent = new Intent(context,SosSettingsActivity.class);
        context.startActivity(intent);
    }

    static public void smsAlertDialog(Context context){
        // Not cancelable, so the back key and outside taps do not close it; only the OK button
        // dismisses it.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getText(com.app.realtimetracker.R.string.pref_tariff_info_title))
                .setMessage(context.getText(com.app.realtimetracker.R.string.remote_sms_not_available))
                .setPositiveButton(context.getText(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Builds the message from the latitude and longitude of data's location, tagged "SOS" or "RTT"
     * by is_sos. data and its location must be non-null. result_phone must not be null, because
     * equals is called on it; an empty string keeps the helper's default recipient.
     */
    static public void sendSms(Context context, boolean is_sos, LocationData data, String result_phone ){
        SmsHelper helper = new SmsHelper(context, Commons.isHostingUser(context));
        String marker = is_sos ? "SOS" : "RTT";

        String sms_message = helper.createMessage(String.valueOf(data.getLocation().getLatitude()),
                String.valueOf(data.getLocation().getLongitude()),
                marker);
        if (!result_phone.equals(""))
            helper.setLocalMaster(result_phone);
        helper.sendMessage(sms_message);
    }

    static public void updatePO(Context context, int app_version_build, boolean key_update_PO_beta, String temp_file_folder,
                                 boolean upd_check_notifications, String upd_check_URL) {
        // The two int arguments given as 0 are passed through unchanged; the URL is the one
        // argument given to execute.
        new CheckVersionTask(
                context,
                app_version_build,
                0,
                key_update_PO_beta,
                temp_file_folder,
                upd_check_notifications,
                0).
                execute(upd_check_URL);
    }
}
