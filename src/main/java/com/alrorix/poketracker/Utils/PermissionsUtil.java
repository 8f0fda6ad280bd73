/*
 * Checks the two external-storage permissions; canAccessStorage is true only when both are
 * granted.
 */
package com.alrorix.poketracker.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsUtil {

    public static final String[] INITIAL_STORAGE_PERMS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean canAccessStorage(Context context) {
        for (String permission : INITIAL_STORAGE_PERMS) {
            // Stops at the first permission not granted: read granted and write denied gives
            // false.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
