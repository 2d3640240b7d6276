/*
 * Settings screen for the SOS feature, inflated from the remote_sos preference XML. On Android 6.0
 * and later it checks the receive, send and read SMS permissions as soon as it is created. If any
 * is missing it opens PermissionActivity, then checks again in onActivityResult and closes the
 * host activity if they are still missing. It then shows each of the three SOS phone numbers as
 * its preference's summary and keeps that summary current as the user edits it. The SMS text entry
 * opens a separate editing activity.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.permissions.PermissionActivity;
import com.lib.customtools.CustomTools;

public class SosSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * Request code for the SMS text editor; onActivityResult does nothing extra for it beyond
     * calling super.
     */
    private final int EDIT_SMS_FINISHED_INTENT = 1;
    private final static String Tag = "SosFragment";
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Request code for the permission screen, matched in onActivityResult.
     */
    private int SMS_PERMISSION_REQ_CODE_SUBMIT = 2;



    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Runs before setPreferencesFromResource, so the locale is applied before the preference
        // titles are read from resources.
        Commons.initLocale(getContext());
        setPreferencesFromResource(R.xml.remote_sos, rootKey);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = preferences.edit();

        // Runtime permissions exist only from Android 6.0 (M), so older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if ((ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED))
            {
                // Asks for four permissions, BROADCAST_SMS among them, while only the three in the
                // condition above decide whether to ask.
                PermissionActivity.startForResult(this, new String[] {android.Manifest.permission.RECEIVE_SMS,
                        android.Manifest.permission.SEND_SMS,
                        android.Manifest.permission.READ_SMS,
                        android.Manifest.permission.BROADCAST_SMS}, SMS_PERMISSION_REQ_CODE_SUBMIT);
            }
        }

        // These run whether or not the permission screen was started; startForResult does not
        // block.
        init_sos_numbers();
        init_sos_smstext();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the permission request is checked here. After the permission screen returns, the
        // three SMS permissions are read again, because its result code is not used.
        if ((requestCode == SMS_PERMISSION_REQ_CODE_SUBMIT) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) )
        {
            if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED))
            {
                CustomTools.ShowToast(getContext(), getString(R.string.request_permission_sms_error));
                // Closes the whole settings activity, not just this fragment, so the screen cannot
                // be used without the permissions.
                getActivity().finish();
            }

        }


    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // No preference in this fragment is registered with this listener; each number uses its
        // own lambda.
        return false;
    }

    /**
     * Each of the three number fields gets the same setup. Its summary shows the stored text, and
     * a listener copies the new value into the summary. The listener returns true so the new value
     * is also saved.
     */
    private void init_sos_numbers(){
        EditTextPreference sos_1 = findPreference("sos_number1");
        try {
            sos_1.setSummary(sos_1.getText());
            sos_1.setOnPreferenceChangeListener((preference, o) -> {
                sos_1.setSummary(String.valueOf(o));
                return true;
            });
        }
        catch (NullPointerException e){
        }

        EditTextPreference sos_2 = findPreference("sos_number2");
        try {
            sos_2.setSummary(sos_2.getText());
            sos_2.setOnPreferenceChangeListener((preference, o) -> {
                sos_2.setSummary(String.valueOf(o));
                return true;
            });
        }
        catch (NullPointerException e){
        }

        EditTextPreference sos_3 = findPreference("sos_number3");
        try {
            sos_3.setSummary(sos_3.getText());
            sos_3.setOnPreferenceChangeListener((preference, o) -> {
                sos_3.setSummary(String.valueOf(o));
                return true;
            });
        }
        catch (NullPointerException e){
        }
    }

    private void init_sos_smstext(){

        Preference sos_sms = findPreference("sos_edit_sms");
        try {
           sos_sms.setOnPreferenceClickListener(preference -> {
               // The result comes back to onActivityResult with code 1 and gets no handling of its
               // own there.
               startActivityForResult(new Intent(getContext(), Activity_EditSMSMessage.class),EDIT_SMS_FINISHED_INTENT);
               return true;
            });
        }
        catch (NullPointerException e){
        }

    }
}
