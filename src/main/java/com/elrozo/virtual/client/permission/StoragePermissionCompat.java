/*
 * Classifies storage permission names and checks all-files access for the permission code.
 * usesAllFiles is true only on Android R or later, for an app targeting below R, asking for a
 * legacy storage permission. For example, READ_EXTERNAL_STORAGE with targetSdk 29 on an SDK 30
 * device gives true.
 */
package com.elrozo.virtual.client.permission;

import android.Manifest;
import android.os.Build;
import android.os.Environment;

public final class StoragePermissionCompat {
    private StoragePermissionCompat() {
    }

    static boolean isLegacyPermission(String permission) {
        return Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
    }

    public static boolean isAllFilesPermission(String permission) {
        return Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission);
    }

    public static boolean usesAllFiles(String permission, int targetSdk) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && targetSdk < Build.VERSION_CODES.R
                && isLegacyPermission(permission);
    }

    public static boolean hasAllFilesAccess() {
        // Environment.isExternalStorageManager only exists from R on, so older devices report
        // false; a SecurityException also reads as false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        try {
            return Environment.isExternalStorageManager();
        } catch (SecurityException ignored) {
            return false;
        }
    }

}
