/*
 * Fetches pending server commands off the main thread and runs them on the main thread.
 * onStartCommand enters the foreground, drops any intent that does not carry message cmd, and
 * hands the work to a new thread. check_commands then posts the answer back through a main-looper
 * Handler, and that posted block ends by stopping the start id it was given.
 */
package com.app.rtt.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Activity_OK_Alert;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Message "cmd": fetches the commands waiting on the server for this login, one action code a
 * line, and runs each through the action runner. A failed request sets pref_server_control_failed,
 * so that Receiver_NetworkChange retries once the internet is back.
 */
public class GCMIntentService extends Service {

    private static final String Tag = "RTT_ServerControl";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The foreground call comes before the early return, so even an ignored start has shown
        // its notification.
        Commons.start_foreground(this, 13380, R.string.bckg_server_commands);
        if (intent == null || !"cmd".equals(intent.getStringExtra("message"))) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final boolean show_result = intent.getBooleanExtra("show_result", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                check_commands(show_result, startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    // Runs on a background thread; the actions run on the main thread.
    private void check_commands(final boolean show_result, final int startId) {
        final Context context = getApplicationContext();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("login", settings.getString("pref_lgt_login", ""));
        params.put("passwd", settings.getString("pref_lgt_passwd", ""));
        // An empty answer is treated as a failed request below; login and password come from the
        // saved preferences and are empty when not set.
        final String answer = HttpTools.get_https_post_response(context, "https://tracker-service.example/rtt_cmd.php", params);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer.equals("")) {
                    Logger.i(Tag, "Server commands request failed", true);
                    settings.edit().putBoolean("pref_server_control_failed", true).commit();
                } else {
                    String[] names = getResources().getStringArray(R.array.network_action);
                    StringBuilder done = new StringBuilder(getString(R.string.server_commands_done));
                    // Each non-blank line must be a whole integer: for an answer of "3\nx\n\n5",
                    // actions 3 and 5 run, x is logged and skipped, and the blank line is ignored.
                    for (String line : answer.split("\n")) {
                        line = line.trim();
                        if (line.equals("")) continue;
                        int action;
                        try {
                            action = Integer.parseInt(line);
                        } catch (NumberFormatException e) {
                            Logger.e(Tag, "Wrong command: " + line, e, true);
                            continue;
                        }
                        Logger.i(Tag, "Server command " + action, true);
                        Commons.ExecuteAction(context, action, Tag);
                        // The summary names an action from the network_action array when its code
                        // indexes that array, else it keeps the raw line; for example, code 40
                        // with a shorter array shows "40".
                        done.append("\n").append(action >= 0 && action < names.length ? names[action] : line);
                    }
                    if (show_result) {
                        Intent alert = new Intent(context, Activity_OK_Alert.class);
                        alert.putExtra("message_text", done.toString());
                        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(alert);
                    }
                }
                // Stopping by startId ends the service only if no later start has arrived
                // meanwhile.
                stopSelf(startId);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
