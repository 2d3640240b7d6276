/*
 * Restarts or stops WifiService whenever one of the event settings on this screen changes, so that
 * it runs only while at least one event needs it. The two checkbox listeners evaluate the same
 * rule. Each one uses its own pending value, because an androidx change listener runs before the
 * new value is saved. The two power action lists save their value first and then reuse the
 * power-on checkbox's listener, so all four preferences share one decision. On devices below API
 * 26 nothing is started or stopped.
 */
package com.app.rtt.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Service_Manager;
import com.app.rtt.gcm.WifiService;

public class SiteEventsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Default shared preferences, read by every listener to get the saved values of the other
	 * event settings.
	 */
	private SharedPreferences settings;
	private static final String Tag = "SiteEventFragment";

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		Commons.initLocale(getContext());
		setPreferencesFromResource(R.xml.siteevents, rootKey);

		settings = PreferenceManager.getDefaultSharedPreferences(getContext());

		CheckBoxPreference pref_on = findPreference("pref_event_poweron");
    	pref_on.setOnPreferenceChangeListener((preference, newValue) -> {

			// The service is needed when wifi actions are non-empty and the wifi switch is enabled
			// (the && binds before the ||s), or when the power-on or power-off event is on, or
			// when either power action is not "0". newValue replaces the saved power-on value,
			// which still holds the old state at this point.
			if (settings.getString("wifi_actions", "").length() != 0 && settings.getBoolean("wifi_switch_enabled", false)
					|| (boolean) newValue || settings.getBoolean("pref_event_poweroff", false)
					|| !settings.getString("power_connected", "0").equals("0")
					|| !settings.getString("power_disconnected", "0").equals("0")) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent i_open = new Intent(getActivity(), WifiService.class);
					// A running instance is stopped before startForegroundService, so the service
					// is always started anew after the change.
					if(Service_Manager.isServiceRunning(getContext(), getActivity().getPackageName(),
							"com.app.rtt.gcm.WifiService"))
					{
						getContext().stopService(i_open);
					}
					getContext().startForegroundService(i_open);
				}

			} else {
				// With no event enabled, the service is stopped only if it is running, and nothing
				// else is done.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if(Service_Manager.isServiceRunning(getContext(), getActivity().getPackageName(),
							"com.app.rtt.gcm.WifiService"))
					{
						Intent i_close = new Intent(getContext(), WifiService.class);
						getContext().stopService(i_close);
					}
				}
			}
			// Returning true lets the checkbox save the new value.
			return true;

		});
		CheckBoxPreference pref_off = findPreference("pref_event_poweroff");
		pref_off.setOnPreferenceChangeListener((preference, newValue) -> {

			if (settings.getString("wifi_actions", "").length() != 0 && settings.getBoolean("wifi_switch_enabled", false)
					|| settings.getBoolean("pref_event_poweron", false) || (boolean) newValue
					|| !settings.getString("power_connected", "0").equals("0")
					|| !settings.getString("power_disconnected", "0").equals("0")) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent i_open = new Intent(getActivity(), WifiService.class);
					if(Service_Manager.isServiceRunning(getContext(), getActivity().getPackageName(),
							"com.app.rtt.gcm.WifiService"))
					{
						getContext().stopService(i_open);
					}
					getContext().startForegroundService(i_open);
				}

			} else {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if(Service_Manager.isServiceRunning(getContext(), getActivity().getPackageName(),
							"com.app.rtt.gcm.WifiService"))
					{
						Intent i_close = new Intent(getContext(), WifiService.class);
						getContext().stopService(i_close);
					}
				}
			}
			return true;

		});
		// The two action lists store their new value first, then apply the checkboxes' rule.
		Preference.OnPreferenceChangeListener power_action = (preference, newValue) -> {
			// commit() writes synchronously, so the rule below already reads the new action value
			// from settings.
			settings.edit().putString(preference.getKey(), (String) newValue).commit();
			// The power-on checkbox's current state is passed as its newValue, so the shared rule
			// sees it unchanged. The true result then lets the list save its value.
			return pref_on.getOnPreferenceChangeListener().onPreferenceChange(pref_on, pref_on.isChecked());
		};
		findPreference("power_connected").setOnPreferenceChangeListener(power_action);
		findPreference("power_disconnected").setOnPreferenceChangeListener(power_action);

	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }
}
