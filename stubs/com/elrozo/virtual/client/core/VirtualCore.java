// Stand-in for the container engine's VirtualCore. Running another APK's code is the real engine's
// work and is not done here. The stand-in keeps installed packages on disk under the host's data
// directory (see VEnvironment): virtual/data/app/<package>/ holds base.apk, split_<n>.apk, the
// extracted native libraries in lib/ and one marker file per virtual user in users/; installing a
// package for a user also makes its data folder virtual/data/user/<id>/<package>/.
package com.elrozo.virtual.client.core;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.elrozo.virtual.client.VClientImpl;
import com.elrozo.virtual.client.ipc.VActivityManager;
import com.elrozo.virtual.client.ipc.VPackageManager;
import com.elrozo.virtual.client.stub.DaemonJobService;
import com.elrozo.virtual.helper.compat.NativeLibraryExtractor;
import com.elrozo.virtual.helper.utils.FileUtils;
import com.elrozo.virtual.os.VEnvironment;
import com.elrozo.virtual.os.VUserManager;
import com.elrozo.virtual.remote.InstallResult;
import com.elrozo.virtual.remote.InstalledAppInfo;
import com.elrozo.virtual.server.pm.VPackageManagerService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class VirtualCore {
    private static final VirtualCore INSTANCE = new VirtualCore();

    private Context context;

    private VirtualCore() {
    }

    public static VirtualCore get() {
        return INSTANCE;
    }

    public void startup(Context context) {
        this.context = context;
    }

    public boolean isStartup() {
        return context != null;
    }

    /** Schedules the engine's daemon job from the host process. */
    public void initialize(VirtualInitializer initializer) {
        if (isMainProcess()) {
            DaemonJobService.scheduleJob(context);
        }
    }

    /** The host app's own process: its name is the host package. */
    public boolean isMainProcess() {
        return context != null && context.getPackageName().equals(ActivityThread.currentProcessName());
    }

    /** A process that VClientImpl has bound to a guest package. */
    public boolean isVAppProcess() {
        return VClientImpl.get().getCurrentPackage() != null;
    }

    public Context getContext() {
        return context;
    }

    public String getHostPkg() {
        return context.getPackageName();
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    /** The stand-in hooks nothing, so this is the host's own package manager. */
    public PackageManager getUnHookPackageManager() {
        return context.getPackageManager();
    }

    /** Off while the marker file XposedModules.setLoadingEnabled(false) creates exists. */
    public boolean isXposedEnabled() {
        return !context.getFileStreamPath(".disable_xposed").exists();
    }

    /**
     * Takes one APK file, or a folder of base.apk and split_0.apk, split_1.apk..., and installs it
     * for user 0. An update replaces the stored APKs and keeps the users it was installed for. The
     * flags are not interpreted.
     */
    public synchronized InstallResult installPackage(String path, int flags) {
        InstallResult result = new InstallResult();
        File source = new File(path);
        File base = source.isDirectory() ? new File(source, "base.apk") : source;
        List<File> splits = new ArrayList<>();
        for (int i = 0; source.isDirectory() && new File(source, "split_" + i + ".apk").isFile(); i++) {
            splits.add(new File(source, "split_" + i + ".apk"));
        }
        PackageInfo info = base.isFile() ? getPackageManager().getPackageArchiveInfo(base.getPath(), 0) : null;
        if (info == null || info.packageName == null) {
            result.error = "Not a valid APK: " + base.getName();
            return result;
        }
        String packageName = info.packageName;
        result.packageName = packageName;
        File directory = VEnvironment.getDataAppPackageDirectory(packageName);
        result.isUpdate = new File(directory, "base.apk").isFile();
        if (result.isUpdate) {
            killApp(packageName, -1);
        }
        try {
            File[] old = directory.listFiles((dir, name) -> name.endsWith(".apk"));
            for (File file : old == null ? new File[0] : old) {
                Files.delete(file.toPath());
            }
            FileUtils.deleteDir(new File(directory, "lib"));
            Files.createDirectories(new File(directory, "users").toPath());
            Files.copy(base.toPath(), new File(directory, "base.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
            for (int i = 0; i < splits.size(); i++) {
                Files.copy(splits.get(i).toPath(), new File(directory, "split_" + i + ".apk").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            if (!userMarker(packageName, 0).isFile()) {
                Files.createFile(userMarker(packageName, 0).toPath());
            }
            Files.createDirectories(VEnvironment.getDataUserPackageDirectory(0, packageName).toPath());
        } catch (IOException e) {
            if (!result.isUpdate) {
                FileUtils.deleteDir(directory);
            }
            result.error = "Could not store " + packageName + ": " + e;
            return result;
        }
        NativeLibraryExtractor.ensureExtracted(getInstalledAppInfo(packageName, 0));
        result.isSuccess = true;
        return result;
    }

    /** Adds an existing virtual user to an installed package. */
    public synchronized boolean installPackageAsUser(int userId, String packageName) {
        if (getInstalledAppInfo(packageName, 0) == null || !VUserManager.get().exists(userId)) {
            return false;
        }
        try {
            File marker = userMarker(packageName, userId);
            Files.createDirectories(VEnvironment.getDataUserPackageDirectory(userId, packageName).toPath());
            return marker.isFile() || marker.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean uninstallPackage(String packageName) {
        if (!isAppInstalled(packageName)) {
            return false;
        }
        killApp(packageName, -1);
        for (int userId : getPackageInstalledUsers(packageName)) {
            VPackageManagerService.get().cleanPackageUser(packageName, userId);
        }
        return FileUtils.deleteDir(VEnvironment.getDataAppPackageDirectory(packageName));
    }

    /** Removing the last user removes the package. */
    public synchronized boolean uninstallPackageAsUser(String packageName, int userId) {
        if (!isAppInstalledAsUser(userId, packageName)) {
            return false;
        }
        killApp(packageName, userId);
        VPackageManagerService.get().cleanPackageUser(packageName, userId);
        if (!userMarker(packageName, userId).delete()) {
            return false;
        }
        return isAppInstalled(packageName)
                || FileUtils.deleteDir(VEnvironment.getDataAppPackageDirectory(packageName));
    }

    public boolean isAppInstalled(String packageName) {
        return getPackageInstalledUsers(packageName).length > 0;
    }

    public boolean isAppInstalledAsUser(int userId, String packageName) {
        return getInstalledAppInfo(packageName, 0) != null && userMarker(packageName, userId).isFile();
    }

    /** Sorted user ids. */
    public int[] getPackageInstalledUsers(String packageName) {
        String[] names = new File(VEnvironment.getDataAppPackageDirectory(packageName), "users").list();
        if (names == null || getInstalledAppInfo(packageName, 0) == null) {
            return new int[0];
        }
        int[] users = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            users[i] = Integer.parseInt(names[i]);
        }
        Arrays.sort(users);
        return users;
    }

    /** Packages installed for at least one user. */
    public List<InstalledAppInfo> getInstalledApps(int flags) {
        List<InstalledAppInfo> apps = new ArrayList<>();
        String[] names = VEnvironment.getDataAppDirectory().list();
        for (String name : names == null ? new String[0] : names) {
            if (isAppInstalled(name)) {
                apps.add(getInstalledAppInfo(name, flags));
            }
        }
        return apps;
    }

    /** Null when no base.apk is stored for the package. */
    public InstalledAppInfo getInstalledAppInfo(String packageName, int flags) {
        File directory = VEnvironment.getDataAppPackageDirectory(packageName);
        File base = new File(directory, "base.apk");
        if (!base.isFile()) {
            return null;
        }
        List<String> splits = new ArrayList<>();
        for (int i = 0; new File(directory, "split_" + i + ".apk").isFile(); i++) {
            splits.add(new File(directory, "split_" + i + ".apk").getPath());
        }
        return new InstalledAppInfo(packageName, base.getPath(), new File(directory, "lib").getPath(),
                splits.isEmpty() ? null : splits.toArray(new String[0]));
    }

    /** The stored APK's resources. */
    public Resources getResources(String packageName) {
        int[] users = getPackageInstalledUsers(packageName);
        ApplicationInfo info = users.length == 0 ? null
                : VPackageManager.get().getApplicationInfo(packageName, 0, users[0]);
        if (info == null) {
            throw new Resources.NotFoundException(packageName);
        }
        try {
            return getPackageManager().getResourcesForApplication(info);
        } catch (PackageManager.NameNotFoundException e) {
            throw new Resources.NotFoundException(packageName);
        }
    }

    /** The first activity whose filter takes MAIN/LAUNCHER in the stored manifest, or null. */
    public Intent getLaunchIntent(String packageName, int userId) {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        List<ResolveInfo> activities = VPackageManager.get().queryIntentActivities(query, null, 0, userId);
        if (activities.isEmpty()) {
            return null;
        }
        ActivityInfo activity = activities.get(0).activityInfo;
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(activity.packageName, activity.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** A userId of -1 stops the package for every user. */
    public void killApp(String packageName, int userId) {
        VActivityManager.get().killAppByPkg(packageName, userId);
    }

    public boolean isAppRunning(String packageName, int userId) {
        return VActivityManager.get().isAppRunning(packageName, userId);
    }

    /** The callback hears how the next VActivityManager.startActivity of this intent ends. */
    public void setUiCallback(Intent intent, UiCallback callback) {
        VActivityManager.get().setUiCallback(intent, callback);
    }

    private static File userMarker(String packageName, int userId) {
        return new File(new File(VEnvironment.getDataAppPackageDirectory(packageName), "users"),
                Integer.toString(userId));
    }

    public abstract static class VirtualInitializer {
    }

    public abstract static class UiCallback {
        public abstract void onAppOpened(String packageName, int userId);

        public abstract void onOpenFailed(String packageName, int userId);
    }
}
