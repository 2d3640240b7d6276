/*
 * Reports the device as rooted when the build tags contain "test-keys" or any of a fixed list of
 * su binary paths exists. The first match returns true, and false means neither sign was found.
 */
package com.lib.customtools;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class RootChecker {

    private static final String[] su_paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su"};

    public static boolean isDeviceRooted(Context context) {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : su_paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
