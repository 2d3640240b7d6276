/*
 * Creates the app's SQLite file, rtt.db, with four tables the first time it is opened: schedules,
 * their times (joined by tm_sc_id), points and events. SQL_DataBaseManager receives this helper
 * and hands out the database it opens.
 */
package com.app.sqlwrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "rtt.db";
    /**
     * onCreate runs only when no database file exists, so a device that already has version 1
     * keeps its tables until this number rises and onUpgrade handles the change.
     */
    private static final int DB_VERSION = 1;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shedulers (_id INTEGER PRIMARY KEY AUTOINCREMENT, sc_days TEXT, sc_state TEXT)");
        db.execSQL("CREATE TABLE times (_id INTEGER PRIMARY KEY AUTOINCREMENT, tm_time TEXT, tm_action INTEGER, tm_state TEXT, tm_sc_id INTEGER)");
        db.execSQL("CREATE TABLE points (_id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lng REAL, time INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, code INTEGER, param TEXT, tracker_type INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
