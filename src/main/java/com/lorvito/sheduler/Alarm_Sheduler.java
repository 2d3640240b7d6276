/*
 * A broadcast without extras is dropped. Otherwise the action runs before the database lookup, so
 * it still runs when the times row no longer exists and no re-scheduling follows.
 */
package com.lorvito.sheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.logger.Logger;

/**
 * Fires at a scheduled time: runs the entry's action, then schedules the entry (alarm_id, a _id in
 * times) for its next start.
 */
public class Alarm_Sheduler extends BroadcastReceiver {

	private static final String Tag = "RTT_Schedule";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) return;
		// An absent alarm_id becomes -1. AUTOINCREMENT ids start at 1, so -1 matches no row and
		// only the "not found" line is logged.
		int alarm_id = extras.getInt("alarm_id", -1);
		Logger.i(Tag, "Alarm " + alarm_id + " fired", true);

		// containsKey tells a missing action apart from action 0, which getInt would also return
		// as its default.
		if (extras.containsKey("action"))
			com.app.realtimetracker.Commons.ExecuteAction(context, extras.getInt("action"), Tag);

		// Open and close are paired around the query, so the shared open counter in
		// SQL_DataBaseManager returns to its earlier value.
		SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery("SELECT tm_sc_id FROM times WHERE _id = ?", new String[] { String.valueOf(alarm_id) });
		String sc_id = null;
		if (cursor.moveToFirst()) sc_id = cursor.getString(0);
		cursor.close();
		SQL_DataBaseManager.getInstance().closeDatabase();

		if (sc_id != null)
			Commons.SetAlarmUpdate(context, String.valueOf(alarm_id), sc_id);
		else
			Logger.i(Tag, "Time entry " + alarm_id + " not found", true);
	}
}
