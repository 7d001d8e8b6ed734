// Stand-in for the container engine's package manager service, reduced to what VPackageManager
// hands it: permission block markers (RuntimePermissionPolicy) and the debug reports (DebugReport)
// of each package and user. Reports live in memory, as in the engine's service process.
package com.elrozo.virtual.server.pm;

import android.content.pm.PackageInfo;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.ipc.VPackageManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class VPackageManagerService {
    private static final VPackageManagerService INSTANCE = new VPackageManagerService();

    private final Map<String, DebugReport> reports = new HashMap<>();
    /** How many times each report was cleared; the report header names the sample after them. */
    private final Map<String, Integer> clearedSamples = new HashMap<>();

    private VPackageManagerService() {
    }

    public static VPackageManagerService get() {
        return INSTANCE;
    }

    public boolean isPermissionBlocked(String packageName, int userId, String permission) {
        return RuntimePermissionPolicy.isBlocked(packageName, userId, permission);
    }

    public boolean setPermissionBlocked(String packageName, int userId, String permission, boolean blocked) {
        try {
            return RuntimePermissionPolicy.setBlocked(packageName, userId, permission, blocked);
        } catch (IOException e) {
            return false;
        }
    }

    /** "" when nothing was recorded. */
    public synchronized String getDebugReport(String packageName, int userId) {
        DebugReport report = reports.get(key(packageName, userId));
        if (report == null) {
            return "";
        }
        PackageInfo info = VPackageManager.get().getPackageInfo(packageName, 0, userId);
        String appName = info == null ? packageName
                : info.applicationInfo.loadLabel(VirtualCore.get().getPackageManager()).toString();
        Integer cleared = clearedSamples.get(key(packageName, userId));
        return report.format(appName, cleared == null ? 0 : cleared);
    }

    public synchronized boolean addDebugObservation(String packageName, int userId, int category,
                                                    String failingClass, String detail) {
        DebugReport report = report(packageName, userId);
        return report != null && report.add(category, failingClass, detail);
    }

    /** Starts the next sample. False when the package isn't installed for the user. */
    public synchronized boolean clearDebugReport(String packageName, int userId) {
        if (!VirtualCore.get().isAppInstalledAsUser(userId, packageName)) {
            return false;
        }
        String key = key(packageName, userId);
        DebugReport report = reports.get(key);
        if (report != null) {
            report.clear();
            Integer cleared = clearedSamples.get(key);
            clearedSamples.put(key, cleared == null ? 1 : cleared + 1);
        }
        return true;
    }

    public synchronized boolean setDebugOverlayEnabled(String packageName, int userId, boolean enabled) {
        DebugReport report = report(packageName, userId);
        if (report == null) {
            return false;
        }
        report.enabled = enabled;
        return true;
    }

    public synchronized boolean isDebugOverlayEnabled(String packageName, int userId) {
        DebugReport report = reports.get(key(packageName, userId));
        return report != null && report.enabled;
    }

    /** Drops the block markers and the debug report of a package's user when it is uninstalled. */
    public synchronized void cleanPackageUser(String packageName, int userId) {
        RuntimePermissionPolicy.clear(packageName, userId);
        reports.remove(key(packageName, userId));
        clearedSamples.remove(key(packageName, userId));
    }

    /** The report with the installed version, created on first use; null when not installed. */
    private DebugReport report(String packageName, int userId) {
        PackageInfo info = VPackageManager.get().getPackageInfo(packageName, 0, userId);
        if (info == null) {
            return null;
        }
        String key = key(packageName, userId);
        DebugReport report = reports.get(key);
        if (report == null) {
            report = new DebugReport(info.getLongVersionCode(), info.applicationInfo.targetSdkVersion);
            reports.put(key, report);
        } else {
            report.setSampleVersion(info.getLongVersionCode(), info.applicationInfo.targetSdkVersion);
        }
        return report;
    }

    private static String key(String packageName, int userId) {
        return userId + "/" + packageName;
    }
}
