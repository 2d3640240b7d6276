/*
 * Edits the Gson-encoded wifi_actions list kept in the default preferences. onCreate decodes it
 * and prefills the fields when an existing entry is chosen, and the save button writes the whole
 * list back before returning RESULT_OK. The position field decides between replacing an entry and
 * appending one.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

/**
 * Adds a Wi-Fi action, or edits the one at the "position" extra, in the "wifi_actions" list.
 */
public class Activity_EditWiFi extends AppCompatActivity {

    private SharedPreferences prefs;
    private ArrayList<Activity_WiFi.NetworkEvent> actionList;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.edit_wifi);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final EditText name = findViewById(R.id.wifi_name);
        final Spinner state = findViewById(R.id.wifi_state);
        final Spinner action = findViewById(R.id.wifi_action);

        String actionsStr = prefs.getString("wifi_actions", "");
        if (actionsStr.length() != 0) {
            actionList = new Gson().fromJson(actionsStr, new TypeToken<ArrayList<Activity_WiFi.NetworkEvent>>(){}.getType());
        }
        // An absent key skips parsing and a stored JSON null decodes to null, so in both cases
        // editing starts from an empty list.
        if (actionList == null) {
            actionList = new ArrayList<>();
        }

        // Without the extra, or with a position no longer in the list, a new action is added.
        position = getIntent().getIntExtra("position", -1);
        if (position >= actionList.size()) {
            position = -1;
        }
        if (position >= 0) {
            Activity_WiFi.NetworkEvent event = actionList.get(position);
            name.setText(event.getName());
            // Spinner positions are stored directly as the event's state and action indexes, so
            // the spinner entries must keep their order.
            state.setSelection(event.getState());
            action.setSelection(event.getAction());
        }

        findViewById(R.id.wifi_save).setOnClickListener(v -> {
            String ssid = name.getText().toString();
            // Names made only of spaces are refused, but a valid name is saved untrimmed.
            if (ssid.trim().length() == 0) {
                CustomTools.ShowToast(this, getString(R.string.settings_wifi_name_empty));
                return;
            }
            // The second constructor argument is always saved as an empty string.
            Activity_WiFi.NetworkEvent event = new Activity_WiFi.NetworkEvent(ssid, "",
                    state.getSelectedItemPosition(), action.getSelectedItemPosition());
            if (position >= 0) {
                actionList.set(position, event);
            } else {
                actionList.add(event);
            }
            // The whole list is rewritten, and commit finishes the write before RESULT_OK goes
            // back to the caller.
            prefs.edit().putString("wifi_actions", new Gson().toJson(actionList)).commit();
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * Shows each string in a list_row text view.
     */
    public static class CustomListAdapter extends ArrayAdapter<String> {

        /**
         * With no getView override, ArrayAdapter puts each string's toString into the layout,
         * which must be a TextView or the adapter throws.
         */
        public CustomListAdapter(Context context, int layout, ArrayList<String> list) {
            super(context, layout, list);
        }
    }
}
