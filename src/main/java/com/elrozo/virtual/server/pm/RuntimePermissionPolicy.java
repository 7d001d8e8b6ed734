/*
 * Keeps per-package, per-user blocks on android.permission names as empty marker files under <data
 * app dir>/<package>/permission-policy/<userId>/<permission>. isBlocked checks whether the file
 * exists, setBlocked creates or deletes it, and clear removes the whole user directory.
 */
package com.elrozo.virtual.server.pm;

import com.elrozo.virtual.helper.utils.FileUtils;
import com.elrozo.virtual.os.VEnvironment;

import java.io.File;
import java.io.IOException;

/** Per-package/user deny list kept as marker files; no marker means not blocked. */
final class RuntimePermissionPolicy {
    private RuntimePermissionPolicy() {
    }

    static boolean isBlocked(String packageName, int userId, String permission) {
        return isPermissionName(permission) && marker(packageName, userId, permission).exists();
    }

    static boolean setBlocked(String packageName, int userId, String permission, boolean blocked)
            throws IOException {
        if (!isPermissionName(permission)) {
            return false;
        }
        File marker = marker(packageName, userId, permission);
        if (!blocked) {
            // Unblocking succeeds if the marker is already gone or is deleted now.
            return !marker.exists() || marker.delete();
        }
        if (marker.exists()) {
            return true;
        }
        File directory = marker.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        // A false result from createNewFile still counts as success when the file exists, for
        // example when another caller created it first.
        if (!marker.createNewFile() && !marker.isFile()) {
            return false;
        }
        return true;
    }

    static void clear(String packageName, int userId) {
        FileUtils.deleteDir(directory(packageName, userId));
    }

    private static boolean isPermissionName(String permission) {
        // Besides the prefix check, slashes and backslashes are refused, so the name stays a
        // single file inside the user directory.
        return permission != null
                && permission.startsWith("android.permission.")
                && !permission.contains("/")
                && !permission.contains("\\");
    }

    private static File marker(String packageName, int userId, String permission) {
        return new File(directory(packageName, userId), permission);
    }

    private static File directory(String packageName, int userId) {
        return new File(new File(new File(VEnvironment.getDataAppDirectory(), packageName),
                "permission-policy"), Integer.toString(userId));
    }
}
