/*
 * Sets up the shared database manager once per process, before any service or receiver opens the
 * database.
 */
package com.app.realtimetracker;

import android.app.Application;

import com.app.sqlwrapper.DataBaseHelper;
import com.app.sqlwrapper.SQL_DataBaseManager;

public class RTT_Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SQL_DataBaseManager.initializeInstance(new DataBaseHelper(this));
    }
}
