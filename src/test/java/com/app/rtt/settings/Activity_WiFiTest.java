/*
 * Tests the Wi-Fi action list screen and its editor. The edit helper takes the intent that
 * Activity_WiFi last started for result, fills in and saves an Activity_EditWiFi, and feeds its
 * result back. The tests check the shown rows, the JSON stored under wifi_actions, the switch and
 * empty views, and WifiService starts. Another test checks that a blank name is refused, and one
 * that switching off greys the rows until the snackbar action switches back on.
 */
package com.app.rtt.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;
import com.app.rtt.gcm.WifiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class Activity_WiFiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Fills the editor the list screen opened last, and saves. */
    private void edit(Activity wifi, String name, int state, int action) {
        // Consumes the next start-for-result, so each call must follow exactly one click that
        // opens the editor.
        Intent request = shadowOf(wifi).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(Activity_EditWiFi.class, request).setup().get();
        if (name != null) ((EditText) editor.findViewById(R.id.wifi_name)).setText(name);
        // A negative state or action leaves that spinner as the editor set it, and a null name
        // leaves the name text untouched.
        if (state >= 0) ((Spinner) editor.findViewById(R.id.wifi_state)).setSelection(state);
        if (action >= 0) ((Spinner) editor.findViewById(R.id.wifi_action)).setSelection(action);
        editor.findViewById(R.id.wifi_save).performClick();
        // The result is delivered only when save finished the editor, so a refused save changes
        // nothing on the list screen.
        if (editor.isFinishing()) shadowOf(wifi).receiveResult(request, shadowOf(editor).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks edit (0) or delete (1) in a row's menu. */
    private void menu(Activity wifi, int row, int item) {
        ((ListView) wifi.findViewById(android.R.id.list)).performItemClick(null, row, row);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dlg)).performItemClick(null, item, item);
    }

    private TextView row(Activity wifi, int row, int id) {
        ListView list = wifi.findViewById(android.R.id.list);
        // Builds a fresh row view from the adapter, so the text reflects the adapter data rather
        // than an on-screen child.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    @Test
    public void addsEditsAndDeletesActions() {
        Activity wifi = Robolectric.setupActivity(Activity_WiFi.class);
        SwitchCompat sw = wifi.findViewById(R.id.wifi_switch);
        // An empty list shows the empty view and hides the switch.
        assertEquals(View.VISIBLE, wifi.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, sw.getVisibility());

        wifi.findViewById(R.id.header_create).performClick();
        // State 0 with action 2 shows "Connected" and "Stop tracker". The first action also turns
        // the switch on and starts WifiService.
        edit(wifi, "Home", 0, 2);
        assertEquals("Home Connected Stop tracker", row(wifi, 0, R.id.name_text).getText() + " "
                + row(wifi, 0, R.id.state_text).getText() + " " + row(wifi, 0, R.id.actoin_text).getText());
        assertTrue(sw.isChecked());
        assertEquals(View.VISIBLE, sw.getVisibility());
        assertEquals(WifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        wifi.findViewById(R.id.header_create).performClick();
        edit(wifi, "Work", 1, 1);
        menu(wifi, 0, 0);
        // Editing row 0 changes only its state, from 0 to 1. Home and Work then both store state
        // 1, and both rows read "Disconnected".
        edit(wifi, null, 1, -1);
        assertEquals("[{\"name\":\"Home\",\"bssid\":\"\",\"state\":1,\"action\":2},"
                + "{\"name\":\"Work\",\"bssid\":\"\",\"state\":1,\"action\":1}]",
                prefs.getString("wifi_actions", ""));
        assertEquals("Disconnected", row(wifi, 1, R.id.state_text).getText());
        assertEquals("Disconnected", row(wifi, 0, R.id.state_text).getText());

        // Row 1 is deleted before row 0. Removing the last action stores an empty string, hides
        // the switch and shows the empty view.
        menu(wifi, 1, 1);
        menu(wifi, 0, 1);
        assertEquals("", prefs.getString("wifi_actions", "x"));
        assertEquals(View.GONE, sw.getVisibility());
        assertEquals(View.VISIBLE, wifi.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void refusesAnEmptyName() {
        Activity editor = Robolectric.setupActivity(Activity_EditWiFi.class);
        ((EditText) editor.findViewById(R.id.wifi_name)).setText("  ");
        editor.findViewById(R.id.wifi_save).performClick();
        assertEquals(app.getString(R.string.settings_wifi_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals("", prefs.getString("wifi_actions", ""));
    }

    @Test
    public void switchingOffGreysRowsAndTheSnackbarSwitchesBackOn() {
        prefs.edit()
                .putString("wifi_actions", "[{\"name\":\"Home\",\"bssid\":\"\",\"state\":0,\"action\":2}]").commit();
        Activity wifi = Robolectric.setupActivity(Activity_WiFi.class);
        SwitchCompat sw = wifi.findViewById(R.id.wifi_switch);
        // Switching off stores wifi_switch_enabled false and draws row text in 0xFF868686. The
        // snackbar's action then switches it back on and stores true.
        sw.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("wifi_switch_enabled", true));
        assertEquals(0xFF868686, row(wifi, 0, R.id.name_text).getCurrentTextColor());
        wifi.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(sw.isChecked());
        assertTrue(prefs.getBoolean("wifi_switch_enabled", false));
    }
}
