// Stand-in for the container engine's VPackageManager: package answers for one virtual user, read
// from the APKs VirtualCore stores. Intent filters are not in PackageInfo, so activities and their
// filters come from the platform's PackageParser run on the stored base.apk. Permission blocks and
// debug reports go to VPackageManagerService.
package com.elrozo.virtual.client.ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.permission.StoragePermissionCompat;
import com.elrozo.virtual.os.VEnvironment;
import com.elrozo.virtual.remote.InstalledAppInfo;
import com.elrozo.virtual.server.pm.VPackageManagerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VPackageManager {
    private static final String TAG = "VPackageManager";
    private static final VPackageManager INSTANCE = new VPackageManager();

    private VPackageManager() {
    }

    public static VPackageManager get() {
        return INSTANCE;
    }

    /** Null unless the package is installed for that user. */
    public PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        VirtualCore core = VirtualCore.get();
        if (!core.isAppInstalledAsUser(userId, packageName)) {
            return null;
        }
        InstalledAppInfo installed = core.getInstalledAppInfo(packageName, 0);
        PackageInfo info = core.getPackageManager().getPackageArchiveInfo(installed.apkPath, flags);
        if (info == null) {
            return null;
        }
        ApplicationInfo application = info.applicationInfo;
        application.sourceDir = installed.apkPath;
        application.publicSourceDir = installed.apkPath;
        application.splitSourceDirs = installed.splitCodePaths;
        application.splitPublicSourceDirs = installed.splitCodePaths;
        application.nativeLibraryDir = installed.libPath;
        application.dataDir = VEnvironment.getDataUserPackageDirectory(userId, packageName).getPath();
        return info;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        PackageInfo info = getPackageInfo(packageName, flags, userId);
        return info == null ? null : info.applicationInfo;
    }

    /**
     * Activities of the packages installed for the user whose filters match the intent; with a
     * component, that activity alone. The flags are not interpreted.
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, int userId) {
        VirtualCore core = VirtualCore.get();
        ComponentName component = intent.getComponent();
        String target = component != null ? component.getPackageName() : intent.getPackage();
        List<String> packages = new ArrayList<>();
        if (target != null) {
            packages.add(target);
        } else {
            for (InstalledAppInfo app : core.getInstalledApps(0)) {
                packages.add(app.packageName);
            }
        }
        String type = resolvedType != null ? resolvedType : intent.getType();
        List<ResolveInfo> result = new ArrayList<>();
        for (String packageName : packages) {
            if (!core.isAppInstalledAsUser(userId, packageName)) {
                continue;
            }
            for (PackageParser.Activity activity : activities(core.getInstalledAppInfo(packageName, 0))) {
                boolean match = false;
                if (component != null) {
                    match = activity.info.name.equals(component.getClassName());
                } else {
                    for (IntentFilter filter : activity.intents) {
                        match |= filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                                intent.getCategories(), TAG) >= 0;
                    }
                }
                if (match) {
                    ResolveInfo resolve = new ResolveInfo();
                    resolve.activityInfo = activity.info;
                    result.add(resolve);
                }
            }
        }
        return result;
    }

    /**
     * Granted while the package is installed for the user, the host holds the permission (legacy
     * storage also through the host's all-files access, for targets below 30) and no block marker
     * is set.
     */
    public int checkPermission(String permission, String packageName, int userId) {
        VirtualCore core = VirtualCore.get();
        if (!core.isAppInstalledAsUser(userId, packageName) || isPermissionBlocked(packageName, userId, permission)) {
            return PackageManager.PERMISSION_DENIED;
        }
        if (core.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_GRANTED;
        }
        ApplicationInfo application = getApplicationInfo(packageName, 0, userId);
        return application != null && StoragePermissionCompat.usesAllFiles(permission, application.targetSdkVersion)
                && StoragePermissionCompat.hasAllFilesAccess()
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    /** False when the package isn't installed for the user or the marker can't be written. */
    public boolean setPermissionBlocked(String packageName, int userId, String permission, boolean blocked) {
        return VirtualCore.get().isAppInstalledAsUser(userId, packageName)
                && VPackageManagerService.get().setPermissionBlocked(packageName, userId, permission, blocked);
    }

    public boolean isPermissionBlocked(String packageName, int userId, String permission) {
        return VPackageManagerService.get().isPermissionBlocked(packageName, userId, permission);
    }

    public String getDebugReport(String packageName, int userId) throws RemoteException {
        return VPackageManagerService.get().getDebugReport(packageName, userId);
    }

    public boolean addDebugObservation(String packageName, int userId, int category, String failingClass,
                                       String detail) throws RemoteException {
        return VPackageManagerService.get().addDebugObservation(packageName, userId, category, failingClass, detail);
    }

    public boolean clearDebugReport(String packageName, int userId) throws RemoteException {
        return VPackageManagerService.get().clearDebugReport(packageName, userId);
    }

    public boolean setDebugOverlayEnabled(String packageName, int userId, boolean enabled) throws RemoteException {
        return VPackageManagerService.get().setDebugOverlayEnabled(packageName, userId, enabled);
    }

    public boolean isDebugOverlayEnabled(String packageName, int userId) throws RemoteException {
        return VPackageManagerService.get().isDebugOverlayEnabled(packageName, userId);
    }

    private static List<PackageParser.Activity> activities(InstalledAppInfo installed) {
        try {
            return new PackageParser().parseMonolithicPackage(new File(installed.apkPath), 0).activities;
        } catch (PackageParser.PackageParserException e) {
            return Collections.emptyList();
        }
    }
}
