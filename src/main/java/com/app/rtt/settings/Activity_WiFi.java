/*
 * Shows, adds, edits and deletes a list of Wi-Fi-triggered actions kept as JSON under the
 * "wifi_actions" preference, with a switch that turns them all on or off. onCreate parses that
 * JSON into actionList, and the list adapter holds the same list instance, so every change is made
 * in place and followed by notifyDataSetChanged. Adding and editing are done in Activity_EditWiFi,
 * started for a result; onActivityResult ignores the returned codes and Intent and simply rereads
 * "wifi_actions" from preferences. After each change the current SSID and network id are saved,
 * and setWifiService restarts or stops WifiService from the saved preferences and the switch
 * state.
 */
package com.app.rtt.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Receiver_NetworkChange;
import com.app.realtimetracker.Service_Manager;
import com.app.rtt.gcm.WifiService;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class Activity_WiFi extends AppCompatActivity {
    public static final int WIFI_STATE_ON = 0;
    public static final int WIFI_STATE_OFF = 1;

    public static final int ACTION_START_FULL = 0;
    public static final int ACTION_START_ECO = 1;
    public static final int ACTION_STOP = 2;
    public static final int ACTION_START_SEND = 3;
    public static final int ACTION_START_ONE_SEND = 4;

    public static final int WIFI_ADD = 0;
    public static final int WIFI_EDIT = 1;
    /**
     * Request code for both add and edit launches; onActivityResult does not compare it, so every
     * result rereads the preference.
     */
    private int EDIT_WIFI_REQUEST = 1001;



    private SharedPreferences prefs;
    private ListView actionsListView;
    private NetworkActionAdapter adapter;
    private ArrayList<NetworkEvent> actionList;
    /**
     * Label arrays indexed directly by NetworkEvent.state and NetworkEvent.action in the adapter,
     * so stored values must be valid indexes into network_state and network_action.
     */
    private String[] state;
    private String[] action;
    private SwitchCompat service_switch;
    /**
     * Kept in a field so that checking the switch again can dismiss the indefinite snackbar that
     * unchecking it showed.
     */
    private Snackbar wifiSnackbar;



    private Button new_action_button;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.wifi_activity_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        state = getResources().getStringArray(R.array.network_state);
        action =  getResources().getStringArray(R.array.network_action);
        new_action_button = findViewById(R.id.header_create);
        service_switch = findViewById(R.id.wifi_switch);
        emptyView = findViewById(android.R.id.empty);



        // An empty string means no actions have been saved, so parsing is skipped.
        String actionsStr = prefs.getString("wifi_actions", "");
        if(actionsStr.length() != 0) {
            actionList = new Gson().fromJson(actionsStr, new TypeToken<ArrayList<NetworkEvent>>(){}.getType());
        }
        // Gson's fromJson can return null (for example for the JSON text null), so this keeps
        // actionList non-null for the adapter and the size checks.
        if(actionList == null){
            actionList = new ArrayList<>();
        }

        actionsListView = findViewById(android.R.id.list);
        // The adapter keeps this exact list, which is why later code uses clear/addAll/remove
        // instead of assigning a new list.
        adapter = new NetworkActionAdapter(this , actionList);
        actionsListView.setAdapter(adapter);

        actionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the edit/delete menu for the tapped row's index.
                selectDialog(position);
            }
        });

        new_action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No "position" extra is added here, unlike the edit path in selectDialog.
                Intent intent = new Intent(Activity_WiFi.this, Activity_EditWiFi.class);
                startActivityForResult(intent, EDIT_WIFI_REQUEST);
            }
        });


        // The saved flag is committed before setWifiService runs, and the redraw lets the adapter
        // grey or whiten rows from the new state. The warning snackbar appears only when there is
        // at least one action to disable.
        service_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("wifi_switch_enabled", isChecked).commit();
            adapter.notifyDataSetChanged();
            setWifiService();
            if(isChecked == false && actionList.size() != 0) {
                wifiSnackbar = Snackbar.make(actionsListView, getString(R.string.wifi_disable_text), Snackbar.LENGTH_INDEFINITE);
                wifiSnackbar.setAction(R.string.enable_btn, v -> {
                    service_switch.setChecked(true);
                });
                wifiSnackbar.show();
            }
            if(isChecked){
                if(wifiSnackbar != null) {
                    wifiSnackbar.dismiss();
                }
            }
        });




        // The listener is already registered, so it fires only if this changes the switch's
        // current checked state; when it does, it saves the value, redraws rows and calls
        // setWifiService.
        service_switch.setChecked(prefs.getBoolean("wifi_switch_enabled", true));

        // With no actions the switch is hidden and the empty view shown instead.
        if(actionList.size() != 0){
            emptyView.setVisibility(View.GONE);
            service_switch.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            service_switch.setVisibility(View.GONE);
        }

        // Shows the disabled hint at launch when actions exist but the switch is off; its Enable
        // button checks the switch, which runs the listener above.
        if(service_switch.isChecked() == false && actionList.size() != 0) {

            wifiSnackbar = Snackbar.make(actionsListView, getString(R.string.wifi_disable_text), Snackbar.LENGTH_INDEFINITE);
            wifiSnackbar.setAction(R.string.enable_btn, v -> {
                service_switch.setChecked(true);
            });
            wifiSnackbar.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String actionsStr = prefs.getString("wifi_actions", "");
        // If the preference is empty, actionList is left unchanged.
        if(actionsStr.length() != 0) {
            // The first action ever added turns the switch on. Example: the list is empty, the
            // editor saves one action, size is 0, so setChecked(true) runs the listener, which
            // saves true and calls setWifiService; that call reads "wifi_actions" from
            // preferences, which already holds the new action, even though actionList is refilled
            // only afterwards.
            if(actionList.size() == 0){
                service_switch.setChecked(true);
            }
            actionList.clear();
            actionList.addAll(new Gson().fromJson(actionsStr, new TypeToken<ArrayList<NetworkEvent>>(){}.getType()));
        }

        adapter.notifyDataSetChanged();

        if(actionList.size() != 0){
            emptyView.setVisibility(View.GONE);
            service_switch.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            service_switch.setVisibility(View.GONE);
        }

        // Records the current Wi-Fi network at the moment the list changes.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int conn_event = Receiver_NetworkChange.NetworkUtil.getNetworkStatus(getApplicationContext());
        // The current SSID and network id are stored only when Wi-Fi is enabled and the status
        // helper returns NETWORK_STATUS_WIFI. Otherwise an empty SSID and id -1 are stored.
        if (wifi != null && wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED && conn_event == Receiver_NetworkChange.NetworkUtil.NETWORK_STATUS_WIFI) {
            WifiInfo info = wifi.getConnectionInfo();
            prefs.edit().putString("wifi", info.getSSID()).commit();
            prefs.edit().putInt("wifi_id", info.getNetworkId()).commit();

        }
        else {
            prefs.edit().putString("wifi", "").commit();
            prefs.edit().putInt("wifi_id", -1).commit();
        }


        setWifiService();
    }

    /**
     * Builds a panel-style dialog listing the network_menu entries for the row at position: entry
     * 0 edits that row and any other entry deletes it.
     */
    private void selectDialog(final int position){
        ArrayList<String> list = new ArrayList<String>();
        String[] menu = getResources().getStringArray(R.array.network_menu);
        for(int i=0; i< menu.length; i++){
            list.add(menu[i]);
        }
        LayoutInflater lli = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dlgView = lli.inflate(R.layout.dlg_list_with_apply, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        // The visible display frame is read through the dialog's decor view before the dialog is
        // shown, and the size below is derived from it.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dlg.setContentView(dlgView);
        dlg.setCancelable(true);
        // The back key closes the dialog, but touches outside it do not.
        dlg.setCanceledOnTouchOutside(false);
        int orientation = getResources().getConfiguration().orientation;

        // Example in portrait with a 1080x2200 frame: width 1080*0.9 = 972, height 2200*0.5 =
        // 1100. Orientations other than landscape and portrait keep the window's default layout.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.7f), (int)(displayRectangle.height() * 0.8f));
        }
        else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.9f), (int)(displayRectangle.height() * 0.5f));
        }

        Activity_EditWiFi.CustomListAdapter adapter = new Activity_EditWiFi.CustomListAdapter(this, R.layout.list_row, list);

        final ListView listView = dlg.findViewById(R.id.list_dlg);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position_dlg, long id) {

                if(position_dlg == 0){
                    Intent intent = new Intent(Activity_WiFi.this, Activity_EditWiFi.class);
                    // The "position" extra tells the editor which saved entry to replace.
                    intent.putExtra("position", position);
                    startActivityForResult(intent, EDIT_WIFI_REQUEST);
                } else {
                    // Removes by int index, matching the row tapped in the main list.
                    actionList.remove(position);
                    if (actionList.size() != 0) {
                        // The remaining list is written back as JSON, then the current SSID and
                        // network id are stored the same way as in onActivityResult.
                        prefs.edit().putString("wifi_actions", new Gson().toJson(actionList)).commit();
                        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        int conn_event = Receiver_NetworkChange.NetworkUtil.getNetworkStatus(getApplicationContext());
                        if (wifi != null && wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED && conn_event == Receiver_NetworkChange.NetworkUtil.NETWORK_STATUS_WIFI) {
                            WifiInfo info = wifi.getConnectionInfo();
                            prefs.edit().putString("wifi", info.getSSID()).commit();
                            prefs.edit().putInt("wifi_id", info.getNetworkId()).commit();

                        }
                        else {
                            prefs.edit().putString("wifi", "").commit();
                            prefs.edit().putInt("wifi_id", -1).commit();
                        }

                    } else {
                        // An empty string is stored instead of "[]", so onCreate skips parsing and
                        // the empty-string check in setWifiService sees no actions.
                        prefs.edit().putString("wifi_actions", "").commit();
                    }

                    // The adapter field of the activity is named explicitly because the local
                    // variable adapter in this method is the dialog's list adapter.
                    Activity_WiFi.this.adapter.notifyDataSetChanged();

                    if(actionList.size() != 0){
                        emptyView.setVisibility(View.GONE);
                        service_switch.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        service_switch.setVisibility(View.GONE);
                        // Unchecking runs the listener, which saves false; setWifiService then
                        // keeps the service only for power triggers.
                        service_switch.setChecked(false);
                    }

                    setWifiService();
                }

                dlg.dismiss();


            }
        });


        Button apply_btn = dlg.findViewById(R.id.apply_btn_dlg);
        // The dialog's apply button is reused as a plain Cancel button.
        apply_btn.setText(getString(com.app.lgtregistration.R.string.cancel));
        apply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();

            }
        });
        dlg.show();
    }


    // (Re)starts the foreground Wi-Fi service when any trigger is configured, otherwise stops it
    private void setWifiService(){
       // Below Android O (API 26) this method does nothing.
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Wi-Fi actions count only while the switch is checked; the power-on/off flags and the
            // two power strings (where "0" means unset) keep the service running on their own.
            if ((prefs.getString("wifi_actions", "").length() != 0 && service_switch.isChecked())
                    || prefs.getBoolean("pref_event_poweron", false)
                    || prefs.getBoolean("pref_event_poweroff", false)
                    || !prefs.getString("power_connected", "0").equals("0")
                    || !prefs.getString("power_disconnected", "0").equals("0")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent wifiService = new Intent(getApplicationContext(), WifiService.class);
                    // A running instance is stopped first, so each call ends with the service
                    // started anew by startForegroundService.
                    if (Service_Manager.isServiceRunning(this, getPackageName(), "com.app.rtt.gcm.WifiService")) {
                        getApplicationContext().stopService(wifiService);
                    }
                    getApplicationContext().startForegroundService(wifiService);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Service_Manager.isServiceRunning(this, getPackageName(), "com.app.rtt.gcm.WifiService")) {
                        Intent wifiService = new Intent(getApplicationContext(), WifiService.class);
                        getApplicationContext().stopService(wifiService);
                    }
                }
            }
        }

    }

    /**
     * Serialized to and from "wifi_actions" by Gson through its fields, so the field names are the
     * JSON keys and renaming them would stop saved entries from loading. state and action are
     * indexes into the label arrays; bssid is stored but not displayed in the list.
     */
    public static class NetworkEvent {
        private String name;
        private String bssid;
        private int state;
        private int action;

        public NetworkEvent(String name, String bssid, int state, int action){
            this.name = name;
            this.bssid = bssid;
            this.state = state;
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getBssid() {
            return bssid;
        }

        public void setBssid(String bssid) {
            this.bssid = bssid;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }
    }

    /**
     * Renders actionList rows; it reads the activity's state, action and service_switch fields, so
     * it is declared as a non-static inner class.
     */
    public class NetworkActionAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<NetworkEvent> objects;

        NetworkActionAdapter(Context context, ArrayList<NetworkEvent> products) {
            ctx = context;
            objects = products;
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index doubles as the item id; there are no stable ids.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row view when the list provides one, inflating only when needed.
            if (view == null) {
                view = lInflater.inflate(R.layout.wifi_list_item, parent, false);
            }

            NetworkEvent p = objects.get(position);

            TextView name_text = view.findViewById(R.id.name_text);
            TextView state_text = view.findViewById(R.id.state_text);
            TextView action_text = view.findViewById(R.id.actoin_text);



            name_text.setText(p.name);
            // An index outside the label array range throws here while the row is drawn.
            state_text.setText(state[p.state]);
            action_text.setText(action[p.action]);

            // Rows turn grey while the switch is off and white while it is on; the switch listener
            // calls notifyDataSetChanged so the colours follow each toggle.
            if(service_switch.isChecked() == false) {
                name_text.setTextColor(Color.parseColor("#868686"));
                state_text.setTextColor(Color.parseColor("#868686"));
                action_text.setTextColor(Color.parseColor("#868686"));
            } else {
                name_text.setTextColor(Color.parseColor("#FFFFFF"));
                state_text.setTextColor(Color.parseColor("#FFFFFF"));
                action_text.setTextColor(Color.parseColor("#FFFFFF"));
            }


            return view;
        }

    }
}
