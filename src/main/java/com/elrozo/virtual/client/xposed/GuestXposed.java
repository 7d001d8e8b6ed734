/*
 * Loads the enabled Xposed modules that target the current guest package into its process through
 * Pine, then dispatches the package-load event once if at least one module loaded. Package names
 * of the modules loaded here go into a shared set, which getPreferencesDirectory later checks
 * before letting those modules reach their own preferences. When a module runs inside its own
 * package, a PendingIntent hook may be installed for apps that target releases before Android 12.
 */
package com.elrozo.virtual.client.xposed;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.elrozo.virtual.client.VClientImpl;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.os.VEnvironment;
import com.elrozo.virtual.os.VUserHandle;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import top.canyie.pine.xposed.PineXposed;

public final class GuestXposed {
    private static final String TAG = "GuestXposed";
    /**
     * Package names of modules loaded into this process; load adds to it and
     * getPreferencesDirectory reads it, so access is synchronized.
     */
    private static final Set<String> scopedModules =
            Collections.synchronizedSet(new HashSet<String>());

    private GuestXposed() {}

    public static void load(
            String packageName, String processName, ApplicationInfo applicationInfo, ClassLoader appLoader) {
        VirtualCore core = VirtualCore.get();
        // Nothing loads in non-guest processes, in the host package, on an unsupported Android
        // version, or when module loading is off.
        if (!core.isVAppProcess() || packageName.equals(core.getHostPkg()) || !XposedModules.isRuntimeSupported()
                || !core.isXposedEnabled()) {
            return;
        }
        try {
            // Set by the first successful load. Until then the bridge is initialized before each
            // attempt, and afterwards it decides whether onPackageLoad runs at all.
            boolean bootstrapped = false;
            for (XposedModules.Module module : XposedModules.list()) {
                // A module applies only when it is enabled, when this package is the module itself
                // or is in its scope, and when the module is installed in the virtual environment.
                if (!module.enabled
                        || (!module.packageName.equals(packageName) && !module.scope.contains(packageName))
                        || !core.isAppInstalled(module.packageName)) {
                    continue;
                }
                File apk = XposedModules.apk(module);
                // An APK this process could write is skipped, the same as a missing one.
                if (!apk.isFile() || apk.canWrite()) {
                    Log.w(TAG, "Module APK missing or writable: " + module.packageName);
                    continue;
                }
                try {
                    if (!bootstrapped) {
                        XposedBridge.ensureInitialized();
                    }
                    if (module.packageName.equals(packageName)) {
                        installLegacyPendingIntentCompat(applicationInfo);
                    }
                    Log.i(TAG, "Loading " + module.packageName + " in " + processName);
                    // Recorded before loading, so preference lookups made while the module's code
                    // runs are already accepted; a failed load removes it again.
                    scopedModules.add(module.packageName);
                    PineXposed.loadModule(apk);
                    bootstrapped = true;
                } catch (Exception | LinkageError e) {
                    scopedModules.remove(module.packageName);
                    Log.w(TAG, "Could not load " + module.packageName, e);
                }
            }
            if (bootstrapped) {
                PineXposed.onPackageLoad(packageName, processName, new ApplicationInfo(applicationInfo), true, appLoader);
            }
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "Could not dispatch guest Xposed modules for " + processName, e);
        }
    }

    // Modules loaded into apps targeting pre-Android 12 may create PendingIntents without a
    // mutability flag; make those addressed to the app itself immutable.
    private static void installLegacyPendingIntentCompat(ApplicationInfo applicationInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || applicationInfo.targetSdkVersion >= Build.VERSION_CODES.S) {
            return;
        }
        XC_MethodHook hook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                // getService and getActivity take (Context, requestCode, Intent, flags), so the
                // intent is argument 2 and the flags are argument 3.
                Intent intent = (Intent) param.args[2];
                ComponentName component = intent != null ? intent.getComponent() : null;
                int flags = (int) param.args[3];
                // Example: flags of only FLAG_UPDATE_CURRENT carry neither mutability bit, so
                // FLAG_IMMUTABLE is added. Implicit intents, intents for other packages and flags
                // that already name a mutability are left as they are.
                if (component != null && applicationInfo.packageName.equals(component.getPackageName())
                        && (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
                    param.args[3] = flags | PendingIntent.FLAG_IMMUTABLE;
                    Log.d(TAG, "Using immutable " + param.method.getName()
                            + " PendingIntent for " + applicationInfo.packageName);
                }
            }
        };
        for (String methodName : new String[]{"getService", "getActivity"}) {
            try {
                // Each method is hooked on its own, so a failure on one still leaves the other
                // hooked.
                XposedHelpers.findAndHookMethod(PendingIntent.class, methodName, Context.class, int.class,
                        Intent.class, int.class, hook);
            } catch (RuntimeException | LinkageError e) {
                Log.w(TAG, "Could not install legacy PendingIntent support for " + methodName, e);
            }
        }
    }

    public static File getPreferencesDirectory(String packageName) {
        VirtualCore core = VirtualCore.get();
        // Returns null outside guest processes, for a null name, and for a package that is not
        // allowed to read here.
        if (!core.isVAppProcess() || packageName == null) return null;
        String currentPackage = VClientImpl.get().getCurrentPackage();
        // Allow the current package, or a module loaded into this process, to read configuration.
        int userId = VUserHandle.myUserId();
        if (!packageName.equals(currentPackage) && (!scopedModules.contains(packageName)
                || !core.isAppInstalledAsUser(userId, packageName))) {
            return null;
        }
        // Points at shared_prefs inside that package's data directory for the current virtual
        // user.
        return new File(VEnvironment.getDataUserPackageDirectory(userId, packageName), "shared_prefs");
    }
}
