/*
 * Robolectric tests of the main screen's full/eco popup, the mode switch it starts, and the
 * options menu. The helpers read results back from the framework shadows: the popup's list, the
 * resource ids behind image drawables, rows of the events table through SQL_DataBaseManager,
 * alarms aimed at Alarm_Switch_Checker, pending jobs by the class-name-hash id that
 * CustomTools.start_job uses, and broadcasts with action "com.app.rtt.ecomode". Tests that need a
 * starting state write preferences before open() creates the activity. Tests idle the main looper
 * after actions whose work is posted.
 */
package com.app.realtimetracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.app.rtt.jobs.JobSwitchChecker;
import com.app.rtt.jobs.Job_OneTimeGpsChecker;
import com.app.rtt.widgets.TrackerWidget;
import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Activity_RealTimeTrackerTest {
    private Application app;
    private SharedPreferences prefs;
    private Activity_RealTimeTracker activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void open() {
        activity = Robolectric.setupActivity(Activity_RealTimeTracker.class);
    }

    // Taps the eco button; returns the popup's list (androidx PopupMenu, shown as a PopupWindow).
    private ListView popup() {
        activity.findViewById(R.id.btn_eco).performClick();
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private void pick(int id) {
        // Each call taps the eco button again, so every pick works on a freshly shown popup.
        ListView list = popup();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id)
                list.performItemClick(null, i, 0);
        // The item click may post work to the main looper; idling runs it before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int image(ImageView view) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so the tests
        // compare images by R.drawable id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private List<String> events() {
        List<String> out = new ArrayList<>();
        // Rows ordered by _id come back in insertion order, each as "code/param/tracker_type", for
        // example "101/1/4". One open and one close keep the shared counter balanced.
        Cursor c = SQL_DataBaseManager.getInstance().openDatabase().rawQuery("select code, param, tracker_type from events order by _id", null);
        while (c.moveToNext()) out.add(c.getInt(0) + "/" + c.getString(1) + "/" + c.getInt(2));
        c.close();
        SQL_DataBaseManager.getInstance().closeDatabase();
        return out;
    }

    private List<ScheduledAlarm> switchAlarms() {
        List<ScheduledAlarm> out = new ArrayList<>();
        // Only alarms whose saved intent targets Alarm_Switch_Checker are kept, so other alarms
        // the app sets do not change the counts.
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(Alarm_Switch_Checker.class.getName()))
                out.add(a);
        return out;
    }

    private JobInfo job(Class<?> cls) {
        // getPendingJob returns null when no job with that id is pending, which the tests use to
        // check that a job was cancelled.
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(cls.getName().hashCode());
    }

    private boolean ecoBroadcast() {
        // True if any broadcast sent so far in the test carried the eco mode action.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.app.rtt.ecomode".equals(i.getAction()));
    }

    @Test
    public void mainScreenOpensAndEcoButtonShowsModes() {
        open();
        ListView list = popup();
        // Exactly two entries, full first and eco second, each with its id and string title.
        assertEquals(2, list.getAdapter().getCount());
        MenuItem full = (MenuItem) list.getAdapter().getItem(0), eco = (MenuItem) list.getAdapter().getItem(1);
        assertEquals(R.id.id_full_mode, full.getItemId());
        assertEquals(app.getString(R.string.main_full_mode), full.getTitle().toString());
        assertEquals(R.id.id_eco_mode, eco.getItemId());
        assertEquals(app.getString(R.string.main_eco_mode), eco.getTitle().toString());
    }

    @Test
    public void switchFromFullToEcoThroughPopup() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget exists before the switch, so the widget image updated during the switch can
        // be read back from the shadow.
        int widget = shadowOf(widgets).createWidget(TrackerWidget.class, R.layout.widget);
        open();
        Button start = activity.findViewById(R.id.btn_start);
        start.performClick();
        // Tapping start stores start type 4, sets restart_service and turns the label to stop.
        assertEquals(4, prefs.getInt("Service_start_type", -1));
        assertTrue(prefs.getBoolean("restart_service", false));
        assertEquals(app.getString(R.string.main_stop), start.getText().toString());

        // Right after picking eco the switch is in progress: the button is disabled and shows the
        // disabled icon, switch_mode and econom_mode are set, restart_service is cleared, and the
        // widget shows the green battery.
        pick(R.id.id_eco_mode);
        assertFalse(activity.ecoButton.isEnabled());
        assertEquals(R.drawable.ic_eco_disabled, image(activity.ecoButton));
        assertTrue(prefs.getBoolean("switch_mode", false));
        assertTrue(prefs.getBoolean("econom_mode", false));
        assertFalse(prefs.getBoolean("restart_service", false));
        assertEquals(R.drawable.wd_battery_green, image(shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_btn_eco)));
        List<ScheduledAlarm> alarms = switchAlarms();
        assertEquals(1, alarms.size());
        // The delta of 1000 accepts a trigger between 1000 and 3000 ms after now, which allows for
        // the time the test itself takes.
        assertEquals(2000, alarms.get(0).triggerAtTime - System.currentTimeMillis(), 1000);

        // Firing the alarm delivers its broadcast, and idling runs the receiver. The switch then
        // ends: the GPS checker job is pending, switch_mode is off, the eco broadcast was sent,
        // and the button is enabled with the full icon.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(job(Job_OneTimeGpsChecker.class));
        assertFalse(prefs.getBoolean("switch_mode", false));
        assertTrue(ecoBroadcast());
        assertTrue(activity.ecoButton.isEnabled());
        assertEquals(R.drawable.ic_eco_full, image(activity.ecoButton));
        // Three events in order, codes 100, 101 and 100, each with param "1" and tracker type 4.
        assertEquals(List.of("100/1/4", "101/1/4", "100/1/4"), events());

        // Tapping start again cancels the pending GPS checker job and turns the label back to
        // start.
        start.performClick();
        assertNull(job(Job_OneTimeGpsChecker.class));
        assertEquals(app.getString(R.string.main_start), start.getText().toString());
    }

    @Test
    public void switchWithPrefJobRunsJobSwitchChecker() {
        // With pref_job set, the switch waits on a JobSwitchChecker job with a 2000 ms minimum
        // latency instead of an alarm.
        prefs.edit().putBoolean("pref_job", true).putInt("Service_start_type", 4).commit();
        open();
        pick(R.id.id_eco_mode);
        assertTrue(switchAlarms().isEmpty());
        assertEquals(2000, job(JobSwitchChecker.class).getMinLatencyMillis());

        // Calling onStartJob directly, with null parameters, stands in for the scheduler running
        // the job, and it must end the switch the same way the alarm does.
        Robolectric.buildService(JobSwitchChecker.class).create().get().onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(job(Job_OneTimeGpsChecker.class));
        assertFalse(prefs.getBoolean("switch_mode", false));
        assertEquals(R.drawable.ic_eco_full, image(activity.ecoButton));
    }

    @Test
    public void pickingModeInForceChangesNothing() {
        // With start type 4 and econom_mode unset, full mode is already on, so picking it again
        // writes nothing, arms nothing and logs no event.
        prefs.edit().putInt("Service_start_type", 4).commit();
        open();
        pick(R.id.id_full_mode);
        assertFalse(prefs.getBoolean("switch_mode", false));
        assertFalse(prefs.getBoolean("econom_mode", false));
        assertTrue(switchAlarms().isEmpty());
        assertFalse(ecoBroadcast());
        assertTrue(events().isEmpty());
    }

    @Test
    public void pickWhileSwitchInProgressIsIgnored() {
        prefs.edit().putInt("Service_start_type", 4).commit();
        open();
        // The second pick arrives while switch_mode is still set, so state, the single alarm and
        // the single 101 event all stay as the first pick left them.
        pick(R.id.id_eco_mode);
        pick(R.id.id_full_mode);
        assertTrue(prefs.getBoolean("econom_mode", false));
        assertTrue(prefs.getBoolean("switch_mode", false));
        assertFalse(activity.ecoButton.isEnabled());
        assertEquals(1, switchAlarms().size());
        assertEquals(List.of("101/1/4"), events());
    }

    @Test
    public void liveModeOnlySavesTheChoice() {
        // With start type 0 the choice is only stored: no switch starts, restart_service keeps its
        // value and the button stays enabled.
        prefs.edit().putInt("Service_start_type", 0).putBoolean("restart_service", true).commit();
        open();
        pick(R.id.id_eco_mode);
        assertTrue(prefs.getBoolean("econom_mode", false));
        assertFalse(prefs.getBoolean("switch_mode", false));
        assertTrue(prefs.getBoolean("restart_service", false));
        assertTrue(switchAlarms().isEmpty());
        assertTrue(events().isEmpty());
        assertTrue(activity.ecoButton.isEnabled());
        assertEquals(R.drawable.ic_eco_full, image(activity.ecoButton));
    }

    @Test
    public void optionsMenuOpensEachScreen() {
        open();
        // The two arrays pair by index. Each menu item must be handled and start the screen whose
        // class name ends with the matching name. getNextStartedActivity takes one intent per
        // item, so the order of the arrays matters.
        int[] items = {R.id.menu_about, R.id.menu_instructions, R.id.menu_help, R.id.menu_wifi,
                R.id.menu_events, R.id.menu_wakeup, R.id.menu_sos, R.id.menu_sms};
        String[] screens = {"Activity_About", "Activity_Instructions", "UpdateHelpActivity", "Activity_WiFi",
                "SiteEventsActivity", "WakeUpSettingsActivity", "SosSettingsActivity", "Activity_Settings_SMS"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith("." + screens[i]));
        }
    }
}
