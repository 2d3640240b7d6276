/*
 * Robolectric tests for the information screens: the about screen, the instruction web pages and
 * the OK alert. The `about` helper opens the about activity and checks its server line. The
 * `instructions` helper opens the instructions activity on an asset page, or with no intent at
 * all, and returns its WebView. Each test sets preferences in the default SharedPreferences before
 * it builds the activity, because the activity reads them while it is created.
 */
package com.app.realtimetracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private WebView instructions(String page) {
        Intent intent = new Intent(app, Activity_Instructions.class).putExtra("page", "file:///android_asset/" + page);
        return Robolectric.buildActivity(Activity_Instructions.class, page == null ? null : intent).setup().get().findViewById(R.id.webview_instr);
    }

    /**
     * Every about screen has to show the server line formatted with version "1.0.0" and the given
     * platform; the caller then checks the parts that differ.
     */
    private Activity about(int text, String platform) {
        Activity about = Robolectric.setupActivity(Activity_About.class);
        assertEquals(app.getString(text, "1.0.0", platform), ((TextView) about.findViewById(R.id.text_about_server)).getText().toString());
        return about;
    }

    @Test
    public void aboutShowsTheVersionAndMailsSupport() {
        // The login and IMEI stored here are the values expected in the mail body below.
        prefs.edit().putString("pref_lgt_login", "user1").putString("pref_imei", "350000").commit();
        // With no m_platform set, the platform argument is empty and the plain about_text string
        // applies.
        Activity about = about(R.string.about_text, "");
        assertEquals(View.GONE, about.findViewById(R.id.about_empty).getVisibility());
        about.findViewById(R.id.text_about_support).performClick();
        // The click starts an activity whose intent wraps the actual mail intent in EXTRA_INTENT,
        // so the mail is unwrapped from there.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@tracker-service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body starts with the login and IMEI lines, each ended by CRLF.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("login - user1\r\nimei - 350000\r\n"));
    }

    @Test
    public void aboutForAnotherPlatformHidesSupport() {
        // Setting another platform host switches the screen to about_text_other, hides the support
        // link and shows the about_empty view instead.
        prefs.edit().putString("m_platform", "my.host").commit();
        Activity about = about(R.string.about_text_other, "my.host");
        assertEquals(View.GONE, about.findViewById(R.id.text_about_support).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_empty).getVisibility());
    }

    @Test
    public void instructionsFollowTheLanguage() {
        prefs.edit().putString("pref_language", "en").commit();
        // With no page given, the default page follows pref_language: "en" gives instr_a6_en.html
        // and "ru" gives instr_a6.html with no suffix.
        assertEquals("file:///android_asset/instr_a6_en.html", shadowOf(instructions(null)).getLastLoadedUrl());
        prefs.edit().putString("pref_language", "ru").commit();
        assertEquals("file:///android_asset/instr_a6.html", shadowOf(instructions(null)).getLastLoadedUrl());
    }

    @Test
    public void a7PageShowsTheServiceAndTheApiWarning() {
        WebView web = instructions("instr_a7.html");
        // The a7 page is loaded as data rather than by URL; the support address is passed with a
        // leading space.
        assertEquals(app.getString(R.string.instr_a7_text, app.getString(R.string.app_name), " support@tracker-service.example"),
                shadowOf(web).getLastLoadDataWithBaseURL().data);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // Opening the a7 page also raises an alert that names the running Android release.
        assertEquals(app.getString(R.string.api_warinig, android.os.Build.VERSION.RELEASE), shadowOf(warning).getMessage().toString());
        // From API 26 the a8 page warns no more.
        instructions("instr_a8.html");
        // The a8 page must create no dialog of its own, so the latest dialog is still the a7
        // warning.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void okAlertShowsItsMessageAndCloses() {
        Activity alert = Robolectric.buildActivity(Activity_OK_Alert.class,
                new Intent(app, Activity_OK_Alert.class).putExtra("message_text", "Done")).setup().get();
        // The OK alert shows its text in a dialog rather than in the activity layout; pressing
        // close must finish the activity.
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("Done", ((TextView) dlg.findViewById(R.id.textview_message)).getText().toString());
        dlg.findViewById(R.id.btn_alert_close).performClick();
        assertTrue(alert.isFinishing());
    }
}
