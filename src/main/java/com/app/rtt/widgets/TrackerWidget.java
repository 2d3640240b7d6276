package com.app.rtt.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;

/**
 * Home-screen widget: the eco mode indicator and a button opening the custom text dialog.
 */
public class TrackerWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        boolean eco = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("econom_mode", false);
        RemoteViews views = buildViews(context);
        views.setImageViewResource(R.id.widget_btn_eco, eco ? R.drawable.wd_battery_green : R.drawable.wd_battery_grey);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * The widget's views with the custom text button joined; Commons.UpdateWidgetButton sets the
     * eco image on them.
     */
    public static RemoteViews buildViews(Context context) {
        Intent intent = new Intent(context, Activity_CastomText.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setOnClickPendingIntent(R.id.widget_btn_text, pendingIntent);
        return views;
    }
}
