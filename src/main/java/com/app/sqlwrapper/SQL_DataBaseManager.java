/*
 * Shares one SQLiteDatabase across the app through a singleton and an open counter.
 * initializeInstance must run before getInstance, which otherwise throws IllegalStateException.
 * Each openDatabase call is paired with one closeDatabase, and the database closes when the count
 * falls to zero.
 */
package com.app.sqlwrapper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** One shared database for the whole app; it is closed when the last user closes it. */
public class SQL_DataBaseManager {

    private static SQL_DataBaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private int mOpenCounter;
    private SQLiteDatabase mDatabase;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new SQL_DataBaseManager();
        }
        mDatabaseHelper = helper;
    }

    public static synchronized SQL_DataBaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(SQL_DataBaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // The helper is asked for the database on the first open, or when an earlier close left it
        // closed or unset; any other open returns the same object and only raises the count.
        mOpenCounter++;
        if (mOpenCounter == 1 || mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        // Clamping at zero means an extra close cannot push the count negative, so the next open
        // again counts as the first and reopens the database.
        if (mOpenCounter <= 0) {
            mOpenCounter = 0;
            if (mDatabase != null) mDatabase.close();
        }
    }
}
