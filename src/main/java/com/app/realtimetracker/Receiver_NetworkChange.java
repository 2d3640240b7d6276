/*
 * Handles connectivity broadcasts in two stages. For a real CONNECTIVITY_ACTION with Wi-Fi actions
 * enabled, it compares the current Wi-Fi network with the SSID and id saved in preferences. It
 * then sends com.app.rtt.wifichangestate broadcasts for the matching configured actions, once on
 * connect and once on disconnect. Then, for tracker types 2 and 4, it checks internet
 * reachability: locally first, then asynchronously through GetPing. It flips the is_internet flag,
 * records events 113/112 and sends a local odm_update_gprs status. The static settings and
 * trackerType are written by each onReceive and read later by GetPing.onPostExecute.
 */
package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.app.rtt.events.Events;
import com.app.rtt.gcm.GCMIntentService;
import com.app.rtt.settings.Activity_WiFi;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Reacts to connectivity changes: runs Wi-Fi actions and tracks internet availability
 */
public class Receiver_NetworkChange extends BroadcastReceiver {

    /**
     * These fields are static and overwritten on every broadcast. A GetPing that finishes after a
     * newer broadcast reads the newer values.
     */
    private static SharedPreferences settings;
    private static int trackerType;
    private static final String Tag = "RTT_NetworkChange";

    @Override
    public void onReceive(final Context context, Intent intent) {

        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The default here is 0, so a missing type never enables internet tracking below.
        trackerType = settings.getInt("Service_start_type", 0);
        Logger.v(Tag, "Action: " + intent.getAction(), false);

        // Boot-time broadcasts (wifi_boot set by Receiver_BootUp) and non-connectivity actions
        // skip the Wi-Fi logic. The flag is cleared one second later on this thread's Handler, and
        // internet tracking further down still runs in both cases.
        if (settings.getBoolean("wifi_boot", false) || !intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    settings.edit().putBoolean("wifi_boot", false).commit();
                }
            }, 1000);
        } else {
            if (settings.getBoolean("wifi_switch_enabled", false)) {
                // wifitime records the moment of this connectivity change, whatever the outcome of
                // the checks below.
                settings.edit().putLong("wifitime", System.currentTimeMillis()).commit();
                WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                int status = NetworkUtil.getNetworkStatus(context);
                // Transitional Wi-Fi states such as enabling or disabling skip all Wi-Fi action
                // handling for this broadcast.
                if (mng.getWifiState() == WifiManager.WIFI_STATE_ENABLED || mng.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                    // The connect branch needs Wi-Fi enabled and Wi-Fi as the active network.
                    // Anything else, including Wi-Fi enabled while mobile data is active, takes
                    // the disconnect branch.
                    if (mng.getWifiState() == WifiManager.WIFI_STATE_ENABLED && status == NetworkUtil.NETWORK_STATUS_WIFI) {
                        String savedSsid = getSsid(settings.getString("wifi", ""));
                        int id = settings.getInt("wifi_id", -1);
                        String addlog = "";
                        // Inside this branch the Wi-Fi state is always enabled, so addlog ends up
                        // as " (turn on)".
                        if (mng.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            addlog = " (turn on)";
                        }
                        if (mng.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                            addlog = " (turn off)";
                        }
                        WifiInfo connectionInfo = mng.getConnectionInfo();
                        Logger.i(Tag, "Network status changed on Wi-Fi.", true);
                        if (connectionInfo != null) {
                            Logger.i(Tag, "Wi-Fi SSID: " + getSsid(connectionInfo.getSSID()) + " status = " + mng.getWifiState() + addlog, true);

                            // Connect actions run when nothing is saved (empty SSID and id -1) or
                            // the saved SSID differs from the current one. For example, saved
                            // "Home" and current "Office" runs the actions, while "Home" and
                            // "Home" skips them. A saved empty SSID with an id other than -1 is
                            // also skipped.
                            if ((savedSsid.length() == 0 && id == -1) || (savedSsid.length() != 0 && (!savedSsid.equals(getSsid(mng.getConnectionInfo().getSSID()))))) {
                                // "<unknown ssid>" is the platform placeholder when the SSID
                                // cannot be read. Nothing is saved in that case, so the stored
                                // state stays as it was.
                                if (!mng.getConnectionInfo().getSSID().equals("<unknown ssid>")) {
                                    String actions = settings.getString("wifi_actions", "");
                                    Logger.i(Tag, "Connect to Wi-Fi: " + getSsid(connectionInfo.getSSID()) + " id = " + connectionInfo.getNetworkId(), true);
                                    // The network is saved before the actions run, so later
                                    // broadcasts for the same network hit the already-executed
                                    // check above.
                                    settings.edit().putString("wifi", getSsid(connectionInfo.getSSID())).commit();
                                    int net_id = connectionInfo.getNetworkId();
                                    // A network id of -1 is stored as 0, because -1 in wifi_id
                                    // means "nothing saved" in both branch checks.
                                    if (net_id == -1) {
                                        net_id = 0;
                                    }
                                    settings.edit().putInt("wifi_id", net_id).commit();
                                    if (actions.length() != 0) {
                                        Gson gson = new Gson();
                                        Type type = new TypeToken<ArrayList<Activity_WiFi.NetworkEvent>>() {
                                        }.getType();
                                        // wifi_actions holds a JSON list of NetworkEvent objects.
                                        // A null or empty result sends nothing.
                                        ArrayList<Activity_WiFi.NetworkEvent> settingsList = gson.fromJson(actions, type);
                                        if ((settingsList != null) && (settingsList.size() != 0)) {
                                            for (Activity_WiFi.NetworkEvent wifi : settingsList) {
                                                // WIFI_STATE_ON entries fire on connect. The
                                                // disconnect branch fires WIFI_STATE_OFF entries.
                                                // Every matching entry sends its own broadcast, so
                                                // duplicates fire twice.
                                                if (wifi.getName().equals(getSsid(connectionInfo.getSSID())) && wifi.getState() == Activity_WiFi.WIFI_STATE_ON) {
                                                    Intent wifiI = new Intent("com.app.rtt.wifichangestate");
                                                    wifiI.putExtra("command", wifi.getAction());
                                                    context.sendBroadcast(wifiI);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    Logger.i(Tag, "Connect to unknown Wi-Fi network. SSID is unknown. Command can't executed.", true);
                                }
                            } else {
                                Logger.i(Tag, "Action on wifi connected already executed. Execution skipped.", true);
                            }
                        } else {
                            Logger.i(Tag, "Connect to unknown Wi-Fi network. ConnectionInfo is null. Command can't executed.", true);
                        }
                    } else {
                        // status is 2 for mobile data and 0 for no connection (see NetworkUtil).
                        if (status != NetworkUtil.NETWORK_STATUS_NOT_CONNECTED) {
                            Logger.i(Tag, "Network status changed on GPRS status = " + status, true);
                        } else {
                            Logger.i(Tag, "Network status changed on OFF status = " + status, true);
                        }
                        String savedSsid = getSsid(settings.getString("wifi", ""));
                        int id = settings.getInt("wifi_id", -1);
                        // Disconnect actions need a previously saved network, meaning a non-empty
                        // SSID and an id other than -1. Without one, the disconnect was already
                        // handled.
                        if (savedSsid.length() != 0 && id != -1) {
                            Logger.i(Tag, "Previous Wifi network name: " + savedSsid + ", Wifi ID: " + id + ". State: disconnected", true);
                            String actions = settings.getString("wifi_actions", "");
                            if (actions.length() != 0) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<ArrayList<Activity_WiFi.NetworkEvent>>() {
                                }.getType();
                                ArrayList<Activity_WiFi.NetworkEvent> settingsList = gson.fromJson(actions, type);
                                if ((settingsList != null) && (settingsList.size() != 0)) {
                                    for (Activity_WiFi.NetworkEvent wifi : settingsList) {
                                        // Matching uses the saved name, because there is no
                                        // current Wi-Fi connection to read an SSID from.
                                        if (wifi.getName().equals(savedSsid) && wifi.getState() == Activity_WiFi.WIFI_STATE_OFF) {
                                            Intent wifiI = new Intent("com.app.rtt.wifichangestate");
                                            wifiI.putExtra("command", wifi.getAction());
                                            context.sendBroadcast(wifiI);
                                        }
                                    }
                                }
                            }
                            // Clearing to "" and -1 restores the "nothing saved" state. This makes
                            // disconnect actions fire once and lets the next connect fire its
                            // actions.
                            settings.edit().putString("wifi", "").commit();
                            settings.edit().putInt("wifi_id", -1).commit();
                        } else {
                            Logger.i(Tag, "Action on wifi disconnected already executed. Execution skipped.", true);
                        }
                    }
                }
            }
        }

        // Internet tracking runs only for tracker types 4 and 2.
        if (trackerType == 4 || trackerType == 2) {
            // Having a local network only triggers the asynchronous reachability check;
            // is_internet changes in GetPing, not here.
            if (CustomTools.haveNetworkConnection(context, Tag)) {
                Logger.i(Tag, "Has connection to the network", true);
                new GetPing(context).execute();
            } else {
                Logger.i(Tag, "Has not connection to the network", true);
                // is_internet holds the last reported state. Event 112 and status 0 are emitted
                // only on an on-to-off transition, so repeated disconnects produce a single event.
                if (settings.getBoolean("is_internet", false)) {
                    Logger.i(Tag, "internet was on, off", true);
                    Events.makeEvent(context, trackerType, 112, "0");
                    settings.edit().putBoolean("is_internet", false).commit();
                    sendInternetStatus(context, 0);
                } else
                    Logger.i(Tag, "internet is already off", true);
            }
        }
    }

    /**
     * The TYPE_ and NETWORK_STATUS_ constants share values, so getNetworkStatus returns
     * the same int codes.
     */
    public static class NetworkUtil {
        public static final int TYPE_WIFI = 1;
        public static final int TYPE_MOBILE = 2;
        public static final int TYPE_NOT_CONNECTED = 0;

        public static final int NETWORK_STATUS_NOT_CONNECTED = 0;
        public static final int NETWORK_STATUS_WIFI = 1;
        public static final int NETWORK_STATUS_MOBILE = 2;

        /**
         * Only Wi-Fi and mobile active networks are recognised. Any other active type, or no
         * active network, returns TYPE_NOT_CONNECTED.
         */
        public static int getConnectivityStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
            return TYPE_NOT_CONNECTED;
        }

        /**
         * The mapping is one-to-one. status starts at 0, so any unrecognised value yields
         * NETWORK_STATUS_NOT_CONNECTED.
         */
        public static int getNetworkStatus(Context context) {
            int conn = NetworkUtil.getConnectivityStatus(context);
            int status = 0;
            if (conn == NetworkUtil.TYPE_WIFI) {
                status = NetworkUtil.NETWORK_STATUS_WIFI;
            } else if (conn == NetworkUtil.TYPE_MOBILE) {
                status = NetworkUtil.NETWORK_STATUS_MOBILE;
            } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
                status = NetworkUtil.NETWORK_STATUS_NOT_CONNECTED;
            }
            return status;
        }
    }

    /**
     * This uses LocalBroadcastManager, so only receivers in this process get the status: 1 means
     * online and 0 means offline.
     */
    private static void sendInternetStatus(Context context, int status) {
        Intent i = new Intent("odm_update_gprs");
        i.putExtra("odm_gprs_value", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * One trailing and one leading double quote are stripped, since the platform wraps UTF-8 SSIDs
     * in quotes. For example, "\"Home\"" becomes "Home". An already stripped stored value passes
     * through unchanged, and null or empty input returns "".
     */
    private String getSsid(String wifi) {
        String ssid = "";
        if (wifi != null && wifi.length() != 0) {
            ssid = StringUtils.removeStart(StringUtils.removeEnd(wifi, "\""), "\"");
        }
        return ssid;
    }

    /**
     * doInBackground runs the reachability probe on a worker thread. onPostExecute then runs on
     * the main thread and updates the shared preferences state.
     */
    public static class GetPing extends AsyncTask<Void, Void, Boolean> {

        private Context context;

        public GetPing(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return HttpTools.isURLReachable(context);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On an off-to-on transition, pending sends and failed server-command checks are
            // resumed first. After that, event 113 is recorded, is_internet is set and status 1 is
            // broadcast.
            if (result) {
                Logger.i(Tag, "Has internet connection", true);
                if (settings.getBoolean("is_internet", false)) {
                    Logger.i(Tag, "internet is already on", true);
                } else {
                    Logger.i(Tag, "internet was off, on", true);

                    if (settings.getBoolean("send_failed", false)) {
                        // If Service_Send is not running, it is started with stopself and
                        // tracker_type 5 (as a foreground service on Android 8+). Otherwise the
                        // running instance is notified through the inet_connected_intent
                        // broadcast.
                        if (!Service_Manager.isServiceRunning(context, context.getPackageName(), "com.app.realtimetracker.Service_Send")) {

                            Logger.i(Tag, "Send module was not started. Start", true);
                            ComponentName cn = new ComponentName(context.getPackageName(), Service_Send.class.getName());
                            Intent is = new Intent();
                            is.putExtra("stopself", true);
                            is.putExtra("tracker_type", 5);

                            is.setComponent(cn);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(is);
                            } else {
                                context.startService(is);
                            }

                        } else {
                            Logger.i(Tag, "Send module is already started. Send message.", true);
                            Intent s = new Intent();
                            s.setAction("inet_connected_intent");
                            context.sendBroadcast(s);
                        }
                    }

                    if (settings.getBoolean("pref_server_control_failed", false)) {
                        // The failure flag is cleared before GCMIntentService is started with the
                        // "cmd" message, so each failure mark triggers one retry.
                        settings.edit().putBoolean("pref_server_control_failed", false).commit();
                        Intent msgIntent = new Intent(context, GCMIntentService.class);
                        msgIntent.putExtra("message", "cmd");
                        msgIntent.putExtra("show_result", false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(msgIntent);
                        } else {
                            context.startService(msgIntent);
                        }
                    }

                    Events.makeEvent(context, trackerType, 113, "0");
                    settings.edit().putBoolean("is_internet", true).commit();
                    sendInternetStatus(context, 1);
                }

            } else {
                Logger.i(Tag, "Has not internet connection", true);

                // This mirrors the offline path in onReceive: event 112 and status 0 are emitted
                // only when the previous state was online.
                if (settings.getBoolean("is_internet", false)) {
                    Logger.i(Tag, "internet was on, off", true);
                    Events.makeEvent(context, trackerType, 112, "0");
                    settings.edit().putBoolean("is_internet", false).commit();
                    sendInternetStatus(context, 0);
                } else
                    Logger.i(Tag, "internet is already off", true);
            }

        }
    }

}
