package com.app.rtt.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.settings.views.SeekbarPreference;

/**
 * Wake-up of the device in eco mode: the switch, the time the screen stays on and its brightness.
 */
public class WakeUpSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        SosSettingsActivity.init_host(this, save, new WakeUpSettingsFragment(), R.string.settings_title_wakeup);
    }

    public static class WakeUpSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Commons.initLocale(getContext());
            setPreferencesFromResource(R.xml.wakeup, rootKey);
            // The seekbar shows the saved brightness and its test button dims this activity.
            float brightness = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("pref_brightness", 0.1f);
            SeekbarPreference seekbarPref = findPreference("pref_brightness");
            seekbarPref.set_activity(getActivity());
            seekbarPref.setBrightness(brightness);
            seekbarPref.setText(String.valueOf(brightness));
        }
    }
}
