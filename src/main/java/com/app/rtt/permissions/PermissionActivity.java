package com.app.rtt.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Asks for runtime permissions on behalf of a fragment and answers RESULT_OK when every one of
 * them is granted, else RESULT_CANCELED.
 */
public class PermissionActivity extends Activity {

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 1;

    public static void startForResult(Fragment fragment, String[] permissions, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // Below M the permissions were granted at install; a recreated screen is already asking.
        if (permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setResult(RESULT_OK);
            finish();
        } else if (savedInstanceState == null) {
            requestPermissions(permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request comes back with no results and counts as refused.
        int result = grantResults.length == 0 ? RESULT_CANCELED : RESULT_OK;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                result = RESULT_CANCELED;
            }
        }
        setResult(result);
        finish();
    }
}
