package com.app.realtimetracker;

import android.app.ActivityManager;
import android.content.Context;

public class Service_Manager {

    /** True when the service className of package pkg is in the running services list. */
    public static boolean isServiceRunning(Context context, String pkg, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName()) && pkg.equals(service.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
