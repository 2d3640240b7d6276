/*
 * Forwards every power-state broadcast to PowerIntentService while holding a partial wake lock.
 * startWakefulService tags the intent with a positive id, starts the service, and stores a newly
 * acquired lock under that id in sActiveWakeLocks. completeWakefulIntent reads the id back from an
 * intent and releases and removes the matching lock. The id counter and the lock map are both
 * guarded by synchronizing on sActiveWakeLocks.
 */
package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import com.app.rtt.power.PowerIntentService;
import com.lib.logger.Logger;

/**
 * This Class receive on power state change
 */
public class Receiver_PowerConnection extends BroadcastReceiver {

    /**
     * Ids are always positive, so an extra value of 0 (the default) means the intent carries no
     * wake lock.
     */
    private static final String EXTRA_WAKE_LOCK_ID = "androidx.contentpager.content.wakelockid";
    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<>();
    private static final String Tag = "RTT_Power_Connection";
    private static int mNextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(Tag, "Power status changed", true);
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), PowerIntentService.class.getName())));

    }

    public static boolean completeWakefulIntent(Intent intent)
    {
        // The method returns false only when the intent has no id. It returns true even if no lock
        // is stored under the id, for example when it was already released.
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        } else {
            PowerManager.WakeLock wakeLock;
            synchronized (sActiveWakeLocks) {
                wakeLock = sActiveWakeLocks.get(id);
                if (wakeLock == null) {
                    Log.w("WakefulBroadcastReceiv.", "No active wake lock id #" + id);
                } else {
                    wakeLock.release();
                    sActiveWakeLocks.remove(id);
                }
            }
            return true;
        }
    }

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (sActiveWakeLocks) {
            int id = mNextId;
            // After handing out Integer.MAX_VALUE, the increment overflows to a negative value, so
            // the next id becomes 1 and 0 is never issued.
            mNextId++;
            // wrap around on overflow
            if (mNextId <= 0) {
                mNextId = 1;
            }
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                comp = context.startForegroundService(intent);
            } else {
                comp = context.startService(intent);
            }
            // A null component means the service could not be started, and in that case no lock is
            // acquired or stored.
            if (comp == null) {
                return null;
            } else {
                String lockTag;
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                    lockTag = "LocationManagerService";
                } else {
                    lockTag = "com.app.realtimetracker:LOCK";
                }
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag);
                // Without reference counting, the single release in completeWakefulIntent frees
                // the lock. acquire has no timeout, so the lock is held until that release.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
                sActiveWakeLocks.put(id, wakeLock);
                return comp;
            }
        }
    }

}
