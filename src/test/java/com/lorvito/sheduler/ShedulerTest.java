/*
 * Robolectric tests of the scheduler helpers in Commons: rows in the shedulers and times tables
 * become alarm manager alarms, firing one runs its entry and sets the next, getStartTime finds the
 * next start from a time and a seven-flag day string, and action names are looked up in the
 * actions preference.
 */
package com.lorvito.sheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ShedulerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    // An entry for the current minute, so restarting and firing now both act as the alarm's own
    // minute would: the next start is the next Monday to Friday after today.
    @Test
    public void workdayEntryRunsItsActionAndIsSetForTheNextWorkday() {
        // The expected trigger is this minute on the next Monday-to-Friday day after today: Friday
        // adds 3 days, Saturday 2, any other day 1, so Sunday gives Monday and Thursday gives
        // Friday.
        Calendar expected = Calendar.getInstance();
        String time = new SimpleDateFormat("HH:mm").format(expected.getTime());
        int dow = expected.get(Calendar.DAY_OF_WEEK);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        expected.add(Calendar.DAY_OF_MONTH, dow == Calendar.FRIDAY ? 3 : dow == Calendar.SATURDAY ? 2 : 1);

        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        // Day flags 1111100 mark Monday to Friday, as the getStartTime tests below show.
        db.execSQL("INSERT INTO shedulers VALUES (1, '1111100', '0')");
        db.execSQL("INSERT INTO times VALUES (5, ?, 2, '0', 1)", new Object[] { time });
        // Two times rows are inserted, yet only one alarm is expected below.
        db.execSQL("INSERT INTO times VALUES (6, '8:30', 0, '0', 1)");
        SQL_DataBaseManager.getInstance().closeDatabase();
        settings.edit().putBoolean("restart_service", true).commit();

        Commons.RestartAllAlarms(app);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime);

        // After firing, restart_service is off and a new alarm object replaces the fired one with
        // the same trigger time, since the entry's next workday is unchanged.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(settings.getBoolean("restart_service", true));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotSame(alarm, alarms.peekNextScheduledAlarm());
        assertEquals(expected.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    // Wednesday 15 May 2024, 10:00.
    @Test
    public void getStartTimeReadsTheFirstFlagAsMondayAndTheLastAsSunday() {
        // Flags run from Monday at index 0 to Sunday at index 6: on Wednesday at 10:00, 0010000
        // with 11:00 gives 11:00 the same day, and 0000001 with 09:00 gives Sunday 19 May.
        GregorianCalendar wednesday = new GregorianCalendar(2024, Calendar.MAY, 15, 10, 0);
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 15, 11, 0),
                Commons.getStartTime(wednesday.getTime(), "11:00", "0010000"));
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 19, 9, 0),
                Commons.getStartTime(wednesday.getTime(), "09:00", "0000001"));
    }

    // Friday 17 May 2024, 10:00.
    @Test
    public void getStartTimeWrapsIntoTheNextWeek() {
        // At 10:00 on a Friday, 09:00 today has passed: Monday-to-Friday flags give Monday 20 May,
        // and Friday-only flags give the Friday a week later.
        GregorianCalendar friday = new GregorianCalendar(2024, Calendar.MAY, 17, 10, 0);
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 20, 9, 0),
                Commons.getStartTime(friday.getTime(), "09:00", "1111100"));
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 24, 9, 0),
                Commons.getStartTime(friday.getTime(), "09:00", "0000100"));
    }

    @Test
    public void anEmptyOrMissingDayListGivesNoStart() {
        // An empty day string gives null, and an update for times row 5 with no shedulers row
        // schedules no alarm.
        assertNull(Commons.getStartTime(new Date(), "11:00", ""));
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        db.execSQL("INSERT INTO times VALUES (5, '11:00', 2, '0', 1)");
        SQL_DataBaseManager.getInstance().closeDatabase();
        Commons.SetAlarmUpdate(app, "5", "1");
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void actionNamesNeedAParsableActionsPreference() {
        // With no actions preference, or one that is not a JSON list, names give an empty string
        // and codes give -1; once set, the name lookup ignores case, as stop finds Stop.
        assertEquals("", Commons.getTextAction(app, 2));
        assertEquals(-1, Commons.getIntAction(app, "Stop"));
        settings.edit().putString("actions", "{not a list").commit();
        assertEquals("", Commons.getTextAction(app, 2));
        assertEquals(-1, Commons.getIntAction(app, "Stop"));
        settings.edit().putString("actions", "[{\"action_name\":\"Stop\",\"action_code\":2}]").commit();
        assertEquals("Stop", Commons.getTextAction(app, 2));
        assertEquals(2, Commons.getIntAction(app, "stop"));
    }
}
