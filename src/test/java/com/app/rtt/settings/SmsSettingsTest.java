/*
 * Tests the SMS settings and sending. SmsUtils opens the SMS or SOS screens from a plain host
 * activity, and the screen helper checks which activity was started, builds it, and returns its
 * settings fragment. preview reads the preview's text, length and part count, joined by "|". The
 * tests check how the preview follows each setting, the length and part rules, sending to the SOS
 * numbers or a given phone with outbox copies, and that the SOS screen closes when SMS permissions
 * are refused.
 */
package com.app.rtt.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.*;

import com.app.realtimetracker.R;
import com.app.rtt.location.LocationData;
import com.app.rtt.permissions.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SmsSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Plain activity from which SmsUtils starts the screens; its started-activity queue is read by
     * screen.
     */
    private final Activity host = Robolectric.setupActivity(Activity.class);

    /**
     * SmsManager.divideMessage needs the telephony service, which the host lacks. Set for every
     * test in robolectric.properties, since SmsManager.getDefault() is created once.
     */
    @Implements(SmsManager.class)
    public static class ShadowSms extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            // Returns the whole text as one part, so every send is recorded as a single message.
            return new ArrayList<>(Collections.singletonList(text));
        }
    }

    private PreferenceFragmentCompat screen(Class<? extends Activity> expected) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        AppCompatActivity a = (AppCompatActivity) Robolectric.buildActivity(expected, intent).setup().get();
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private PreferenceFragmentCompat smsScreen() {
        // showSmsParams must start Activity_Settings_SMS from the host.
        SmsUtils.showSmsParams(host);
        return screen(Activity_Settings_SMS.class);
    }

    private String preview(PreferenceFragmentCompat f) {
        // Idles the main looper first so that pending preview updates are applied.
        shadowOf(Looper.getMainLooper()).idle();
        Activity a = f.getActivity();
        return ((TextView) a.findViewById(R.id.sms_preview_text)).getText() + "|"
                + ((TextView) a.findViewById(R.id.sms_preview_length)).getText() + "|"
                + ((TextView) a.findViewById(R.id.sms_preview_count)).getText();
    }

    private LocationData location() {
        Location location = new Location("gps");
        location.setLatitude(55.754);
        location.setLongitude(37.62);
        return new LocationData(location);
    }

    private String lastSms(int part) {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return part == 0 ? sms.getDestinationAddress() : sms.getText();
    }

    @Test
    public void previewFollowsTheSettings() {
        prefs.edit().putString("pref_smsedit_mapslist", "7").commit();
        PreferenceFragmentCompat f = smsScreen();
        // Opening the screen replaces the stored maps-list value "7" with "2". The default preview
        // is then "SOS", with length 3 and one part.
        assertEquals("2", prefs.getString("pref_smsedit_mapslist", ""));
        assertEquals("SOS|3|1", preview(f));

        f.findPreference("pref_smsedit_coordinates").performClick();
        // Coordinates add " 55.754,37.62", so the length goes from 3 to 16.
        assertEquals("SOS 55.754,37.62|16|1", preview(f));
        f.findPreference("pref_smsedit_maplink").performClick();
        f.<ListPreference>findPreference("pref_smsedit_mapslist").setValue("1");
        f.<EditTextPreference>findPreference("pref_editsmstext").setText("help");
        f.<ListPreference>findPreference("pref_smsedit_textplace").setValue("1");
        f.findPreference("pref_smsedit_text").performClick();
        String sms = "SOS 55.754,37.62 https://livegpstracks.com/default.php?ch=maps&coo=55.754,37.62&z=16&t=ggl help";
        // With the link enabled, maps list 1, text "help" and text place 1, the link follows the
        // coordinates and the text comes last, all in one part.
        assertEquals(sms + "|" + sms.length() + "|1", preview(f));
    }

    @Test
    public void lengthAndCountRules() {
        // "SOS ", 64 Cyrillic letters and "[]": 70 characters, the brackets count twice.
        prefs.edit().putBoolean("pref_smsedit_text", true).putString("pref_editsmstext", "ж".repeat(64) + "[]").commit();
        PreferenceFragmentCompat f = smsScreen();
        // With Cyrillic text, the 72 counted characters need two parts.
        assertTrue(preview(f).endsWith("|72|2"));
        f.<EditTextPreference>findPreference("pref_editsmstext").setText("z".repeat(64) + "[]");
        // The same length in Latin letters fits in one part.
        assertTrue(preview(f).endsWith("|72|1"));
    }

    @Test
    public void hostingUsersGetTheMmapsLink() {
        prefs.edit().putString("m_platform", "my.host").putBoolean("pref_smsedit_maplink", true).commit();
        // With m_platform set, the link takes the mmaps.net form built from zoom and coordinates,
        // and the length is 56.
        assertEquals("SOS http://mmaps.net/o16r55d754c37d62~55d754c37d62.html|56|1", preview(smsScreen()));
    }

    @Test
    public void sendsToTheSosNumbersOrTheGivenPhone() {
        // Permissions and the telephony feature are granted so that the send path runs.
        shadowOf(app).grantPermissions("android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        prefs.edit().putString("sos_number1", "111").putString("sos_number3", "+333")
                .putBoolean("pref_smsedit_coordinates", true).putBoolean("pref_smsedit_saveoutbox", true).commit();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());

        // true sends to the SOS numbers. There are two outbox inserts, the first addressed "+111"
        // although "111" was stored, and "+333" is sent last.
        SmsUtils.sendSms(app, true, location(), "");
        assertEquals(2, resolver.getInsertStatements().size());
        assertEquals("address=+111 body=SOS 55.754,37.62", resolver.getInsertStatements().get(0).getContentValues().toString());
        assertEquals("+333", lastSms(0));

        // false with a phone sends only to "555", with a body starting "RTT", and adds one more
        // outbox insert, three in all.
        SmsUtils.sendSms(app, false, location(), "555");
        assertEquals(3, resolver.getInsertStatements().size());
        assertEquals("555", lastSms(0));
        assertEquals("RTT 55.754,37.62", lastSms(1));
    }

    @Test
    public void sosSettingsCloseWhenSmsPermissionsAreRefused() {
        prefs.edit().putString("sos_number1", "111").commit();
        SmsUtils.showSosParams(host);
        PreferenceFragmentCompat f = screen(SosSettingsActivity.class);
        Activity sos = f.getActivity();
        // The SOS number preference shows the stored number as its summary.
        assertEquals("111", f.findPreference("sos_number1").getSummary());
        f.findPreference("sos_edit_sms").performClick();
        assertEquals(Activity_EditSMSMessage.class.getName(),
                shadowOf(sos).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The editor request was taken off the queue above, so this next start-for-result must be
        // the permission request.
        Intent request = shadowOf(sos).getNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        Activity asking = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        // Four grant results with the first denied make PermissionActivity finish with
        // RESULT_CANCELED.
        asking.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED, 0, 0, 0});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(asking).getResultCode());

        // Delivering that cancel closes the SOS screen and shows the SMS permission error toast.
        shadowOf(sos).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(sos.isFinishing());
        assertEquals(app.getString(R.string.request_permission_sms_error), ShadowToast.getTextOfLatestToast());
    }
}
