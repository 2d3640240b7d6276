/*
 * Records app events, such as the power events 110 and 111, for upload: each call writes one row
 * to the events table and then starts the sender service.
 */
package com.app.rtt.events;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.app.realtimetracker.Service_Send;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class Events {

    private static final String Tag = "RTT_Events";

    /** Stores the event for sending and starts Service_Send, which stops after its pass. */
    public static void makeEvent(Context context, int trackerType, int code, String param) {
        Logger.i(Tag, "event " + code + " param = " + param, true);
        ContentValues cv = new ContentValues();
        cv.put("code", code);
        cv.put("param", param);
        cv.put("tracker_type", trackerType);
        cv.put("time", System.currentTimeMillis());
        // Open and close go through the shared manager as a pair, and the insert happens between
        // them, so the row is stored before the sender starts.
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        db.insert("events", null, cv);
        SQL_DataBaseManager.getInstance().closeDatabase();

        Intent intent = new Intent(context, Service_Send.class);
        intent.putExtra("stopself", true);
        CustomTools.start_service(context, intent, 0);
    }
}
