/*
 * Robolectric tests that start from the placed tracker widget: tapping its text button must open
 * the custom text screen. Its dialog either records the entered text as an event with code 120 and
 * closes, or, on empty text, shows a toast, stays open and records nothing. Events are read
 * straight from the app database through its shared manager.
 */
package com.app.rtt.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.app.realtimetracker.R;
import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Activity_CastomTextTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Activity_CastomText> controller;

    // Places the widget and taps its text button; returns the dialog of the screen it opens.
    private Dialog openFromWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The shadow manager places a TrackerWidget with the widget layout, so its views can be
        // clicked as on a home screen.
        int id = shadowOf(widgets).createWidget(TrackerWidget.class, R.layout.widget);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_btn_text).performClick();
        // The click must have started the custom text screen; that same intent then builds the
        // activity, so whatever extras the widget put in it reach the screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_CastomText.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Activity_CastomText.class, intent).setup();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Lists every row of the events table as code/param; in query order, so an empty string means
     * no event was stored.
     */
    private String events() {
        StringBuilder out = new StringBuilder();
        Cursor c = SQL_DataBaseManager.getInstance().openDatabase().rawQuery("select code, param from events", null);
        while (c.moveToNext()) out.append(c.getInt(0)).append('/').append(c.getString(1)).append(';');
        c.close();
        SQL_DataBaseManager.getInstance().closeDatabase();
        return out.toString();
    }

    @Test
    public void customTextFromWidgetReachesExControl() {
        Dialog dlg = openFromWidget();
        ((EditText) dlg.findViewById(R.id.edittext)).setText("At the gate");
        dlg.findViewById(R.id.btn_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("120/At the gate;", events());
        assertFalse(dlg.isShowing());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void emptyTextKeepsDialogOpenWithToast() {
        Dialog dlg = openFromWidget();
        dlg.findViewById(R.id.btn_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.widget_customtext_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        assertFalse(controller.get().isFinishing());
        assertEquals("", events());
    }
}
