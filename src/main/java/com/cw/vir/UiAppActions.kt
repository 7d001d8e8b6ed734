/*
 * Imports app packages from a stream, reads an installed container app's version, and launches a
 * container app for one user. Before launching, microG packages are added to that user, and a
 * settings activity stands in for Google Play services when it has no launch entry. All work goes
 * through the VirtualCore singleton and its activity and package manager proxies.
 */
package com.cw.vir

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.elrozo.virtual.GmsSupport
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.ipc.VActivityManager
import com.elrozo.virtual.client.ipc.VPackageManager
import java.io.InputStream

/**
 * The stream from open is closed by use once the import returns or throws; only the result and the
 * installed and failed counts are copied into the public result type.
 */
internal fun Context.importUiPackage(
    sourceName: String,
    open: () -> InputStream,
): ContainerImportApi.PackageImportResult =
    open().use { source ->
        ImportHelper.importStream(this, source, sourceName)
            .let { ContainerImportApi.PackageImportResult(it.result, it.installedCount, it.failedCount) }
    }

/**
 * The version is read from the APK file on disk when possible, otherwise from getVersionName and
 * getVersionCode.
 */
internal fun ContainerInstanceApi.getVersion(id: ContainerInstanceId): AppVersion {
    getPackageName(id)
    val core = VirtualCore.get()
    val apkPath = core.getInstalledAppInfo(id.packageName, 0)?.apkPath
    // longVersionCode exists only from API 28, so older devices always take the fallback below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && apkPath != null) {
        // API 33 added the PackageInfoFlags overload; older releases need the deprecated int-flags
        // call.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            core.context.packageManager.getPackageArchiveInfo(
                apkPath,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            core.context.packageManager.getPackageArchiveInfo(apkPath, 0)
        }
        // An archive whose package name differs from the instance, or that failed to parse, is
        // ignored.
        if (info?.packageName == id.packageName) {
            return AppVersion(
                versionName = info.versionName,
                versionCode = info.longVersionCode,
            )
        }
    }
    return AppVersion(
        versionName = getVersionName(id),
        versionCode = getVersionCode(id),
    )
}

internal fun ContainerInstanceApi.launch(
    id: ContainerInstanceId,
    callback: VirtualCore.UiCallback? = null,
): Int {
    getPackageName(id)
    val core = VirtualCore.get()
    // Each expected microG package installed in the container but not for this user is installed
    // for the user; a failure is only logged, so the launch still goes ahead.
    if (GmsSupport.isGmsEnabled()) {
        MicroGInstaller.EXPECTED_PACKAGE.forEach { microGPackage ->
            runCatching {
                if (core.isAppInstalled(microGPackage) && !core.isAppInstalledAsUser(id.userId, microGPackage)) {
                    core.installPackageAsUser(id.userId, microGPackage)
                }
            }.onFailure { error ->
                Log.w("BrileDor", "Could not provision microG for user ${id.userId}", error)
            }
        }
    }
    val intent = core.getLaunchIntent(id.packageName, id.userId)
        ?: gmsSettingsIntent(id)
        ?: containerError(ContainerError.NOT_FOUND, AppStrings.get(R.string.container_no_launch_activity))
    // The callback is bound to this intent before the activity starts.
    callback?.let { core.setUiCallback(intent, it) }
    val result = VActivityManager.get().startActivity(intent, id.userId)
    // A negative start result throws IllegalStateException carrying the code.
    check(result >= 0) { AppStrings.get(R.string.container_launch_result_failed, result) }
    return result
}

/**
 * Returns null for any package other than Google Play services, or when no enabled, exported
 * preferences activity resolves for the user; otherwise builds an explicit new-task MAIN intent to
 * that activity.
 */
private fun gmsSettingsIntent(id: ContainerInstanceId): Intent? {
    if (id.packageName != "com.google.android.gms") return null
    val query = Intent(Intent.ACTION_APPLICATION_PREFERENCES)
        .setPackage(id.packageName)
    val activity = VPackageManager.get()
        .queryIntentActivities(query, null, 0, id.userId)
        ?.firstOrNull { resolve ->
            resolve.activityInfo.enabled && resolve.activityInfo.exported
        }
        ?.activityInfo
        ?: return null
    return Intent(Intent.ACTION_MAIN)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .setClassName(activity.packageName, activity.name)
}
