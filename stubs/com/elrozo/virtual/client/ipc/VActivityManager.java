// Stand-in for the container engine's VActivityManager. Starting an activity finds it in the
// package installed for that user, makes the app's data folder for that user and marks the app
// running (in memory, for this process); no guest code runs.
package com.elrozo.virtual.client.ipc;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.os.VEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class VActivityManager {
    private static final VActivityManager INSTANCE = new VActivityManager();

    /** Package name to the users it runs for. */
    private final Map<String, Set<Integer>> running = new HashMap<>();
    private final Map<Intent, VirtualCore.UiCallback> callbacks = new WeakHashMap<>();

    private VActivityManager() {
    }

    public static VActivityManager get() {
        return INSTANCE;
    }

    /** START_SUCCESS when the activity is found, START_INTENT_NOT_RESOLVED otherwise. */
    public int startActivity(Intent intent, int userId) {
        VirtualCore.UiCallback callback;
        synchronized (this) {
            callback = callbacks.remove(intent);
        }
        List<ResolveInfo> found = VPackageManager.get().queryIntentActivities(intent, null, 0, userId);
        if (found.isEmpty()) {
            ComponentName component = intent.getComponent();
            if (callback != null) {
                callback.onOpenFailed(component != null ? component.getPackageName() : intent.getPackage(), userId);
            }
            return ActivityManager.START_INTENT_NOT_RESOLVED;
        }
        ActivityInfo activity = found.get(0).activityInfo;
        VEnvironment.getDataUserPackageDirectory(userId, activity.packageName).mkdirs();
        synchronized (this) {
            Set<Integer> users = running.get(activity.packageName);
            if (users == null) {
                users = new HashSet<>();
                running.put(activity.packageName, users);
            }
            users.add(userId);
        }
        if (callback != null) {
            callback.onAppOpened(activity.packageName, userId);
        }
        return ActivityManager.START_SUCCESS;
    }

    public synchronized void setUiCallback(Intent intent, VirtualCore.UiCallback callback) {
        callbacks.put(intent, callback);
    }

    /** A userId of -1 stops the package for every user. */
    public synchronized void killAppByPkg(String packageName, int userId) {
        Set<Integer> users = running.get(packageName);
        if (users != null && (userId == -1 || (users.remove(userId) && users.isEmpty()))) {
            running.remove(packageName);
        }
    }

    public synchronized boolean isAppRunning(String packageName, int userId) {
        Set<Integer> users = running.get(packageName);
        return users != null && users.contains(userId);
    }
}
