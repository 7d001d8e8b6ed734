/*
 * Describes special access grants, each with a label, the permission it guards, the settings
 * actions that manage it and the lowest API level where it counts. appliesTo filters the constants
 * against the permissions a package declares and the running SDK. statusLabel runs a live check
 * through isAvailable and turns the outcome into a string resource, showing failed checks as an
 * unknown status. settingsIntents builds the screens to open: the main action comes first and an
 * optional general list second.
 */
package com.cw.vir

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import androidx.annotation.StringRes

/**
 * minSdk defaults to API 23 (M) and is the lowest level at which appliesTo can report a constant.
 * packageScoped decides whether the main intent carries a package URI, and listAction, when set,
 * adds a second intent with no data.
 */
enum class SpecialPermission(
    @param:StringRes val label: Int,
    private val permission: String,
    private val settingsAction: String,
    private val minSdk: Int = Build.VERSION_CODES.M,
    private val packageScoped: Boolean = true,
    private val listAction: String? = null,
) {
    /**
     * listAction equals settingsAction here, so settingsIntents yields the same action twice:
     * first aimed at the package, then unscoped.
     */
    OVERLAY(
        R.string.special_overlay,
        Manifest.permission.SYSTEM_ALERT_WINDOW,
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        listAction = Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
    ),
    /**
     * Needs API 30 (R). The scoped intent opens the per-app all-files screen, and listAction opens
     * the general all-files list.
     */
    ALL_FILES(
        R.string.special_all_files,
        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        minSdk = Build.VERSION_CODES.R,
        listAction = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
    ),
    WRITE_SETTINGS(
        R.string.special_write_settings,
        Manifest.permission.WRITE_SETTINGS,
        Settings.ACTION_MANAGE_WRITE_SETTINGS,
        listAction = Settings.ACTION_MANAGE_WRITE_SETTINGS,
    ),
    /**
     * Not package-scoped and has no listAction, so, like BATTERY_EXEMPTION and DO_NOT_DISTURB, it
     * gets a single intent without data.
     */
    USAGE_ACCESS(
        R.string.special_usage_access,
        Manifest.permission.PACKAGE_USAGE_STATS,
        Settings.ACTION_USAGE_ACCESS_SETTINGS,
        packageScoped = false,
    ),
    /**
     * Needs API 31 (S). appliesTo also accepts USE_EXACT_ALARM in place of SCHEDULE_EXACT_ALARM.
     */
    EXACT_ALARM(
        R.string.special_exact_alarm,
        Manifest.permission.SCHEDULE_EXACT_ALARM,
        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        minSdk = Build.VERSION_CODES.S,
        listAction = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
    ),
    BATTERY_EXEMPTION(
        R.string.special_battery_exemption,
        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        packageScoped = false,
    ),
    DO_NOT_DISTURB(
        R.string.special_do_not_disturb,
        Manifest.permission.ACCESS_NOTIFICATION_POLICY,
        Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
        packageScoped = false,
    ),
    INSTALL_SOURCES(
        R.string.special_install_sources,
        Manifest.permission.REQUEST_INSTALL_PACKAGES,
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        minSdk = Build.VERSION_CODES.O,
        listAction = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
    ),
    /**
     * Needs API 34 and has no listAction, so it gets one package-scoped intent only.
     */
    FULL_SCREEN(
        R.string.special_full_screen,
        Manifest.permission.USE_FULL_SCREEN_INTENT,
        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE,
    );

    /**
     * && binds tighter than ||, so the EXACT_ALARM alternative only widens the declared check.
     * Example: on API 30, EXACT_ALARM with minSdk 31 gives false whatever is declared.
     */
    fun appliesTo(declaredPermissions: Set<String>): Boolean =
        Build.VERSION.SDK_INT >= minSdk && (
            permission in declaredPermissions ||
                this == EXACT_ALARM && Manifest.permission.USE_EXACT_ALARM in declaredPermissions
            )

    /**
     * An exception thrown by isAvailable, or a null caused by a missing system service, becomes
     * null here and maps to the unknown label.
     */
    @StringRes fun statusLabel(context: Context): Int =
        when (runCatching { isAvailable(context) }.getOrNull()) {
            // When EXACT_ALARM is available and USE_EXACT_ALARM is granted on API 33 (TIRAMISU) or
            // later, the automatic label replaces the plain available one.
            true -> if (
                this == EXACT_ALARM &&
                    Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT &&
                    context.checkSelfPermission(Manifest.permission.USE_EXACT_ALARM) ==
                    PackageManager.PERMISSION_GRANTED
            ) R.string.special_alarm_automatic else R.string.special_permission_available
            false -> R.string.special_permission_unavailable
            null -> R.string.special_permission_status_unknown
        }

    /**
     * Order is fixed: the settingsAction intent first, then the listAction intent if set. For
     * example, ALL_FILES gives two intents and USAGE_ACCESS gives one.
     */
    fun settingsIntents(packageName: String): List<Intent> = buildList {
        add(Intent(settingsAction).apply {
            // Uri.fromParts gives package:<packageName>, which points the screen at that one app.
            // Unscoped actions carry no data.
            if (packageScoped) data = Uri.fromParts("package", packageName, null)
        })
        listAction?.let { add(Intent(it)) }
    }

    /**
     * The version guards return false below the level where the guarded call exists. Branches that
     * fetch a system service return null when it is absent.
     */
    private fun isAvailable(context: Context): Boolean? = when (this) {
        OVERLAY -> Settings.canDrawOverlays(context)
        ALL_FILES -> Build.VERSION_CODES.R <= Build.VERSION.SDK_INT && Environment.isExternalStorageManager()
        WRITE_SETTINGS -> Settings.System.canWrite(context)
        USAGE_ACCESS -> hasUsageAccess(context)
        EXACT_ALARM -> if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms()
        } else {
            false
        }
        BATTERY_EXEMPTION -> context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName)
        DO_NOT_DISTURB -> context.getSystemService(NotificationManager::class.java)
            ?.isNotificationPolicyAccessGranted
        INSTALL_SOURCES -> Build.VERSION_CODES.O <= Build.VERSION.SDK_INT &&
            context.packageManager.canRequestPackageInstalls()
        FULL_SCREEN -> if (Build.VERSION_CODES.UPSIDE_DOWN_CAKE <= Build.VERSION.SDK_INT) {
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent()
        } else {
            false
        }
    }

    @Suppress("DEPRECATION")
    private fun hasUsageAccess(context: Context): Boolean? {
        // A missing AppOpsManager gives null, which statusLabel shows as unknown.
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return null
        // Q and later use unsafeCheckOpNoThrow, and older levels use the deprecated
        // checkOpNoThrow. Both return the op mode for this app's uid and package.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.applicationInfo.uid,
                context.packageName,
            )
        } else {
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.applicationInfo.uid,
                context.packageName,
            )
        }
        // MODE_ALLOWED means granted, and MODE_DEFAULT defers to whether PACKAGE_USAGE_STATS
        // itself is granted. Any other mode, such as MODE_IGNORED, gives false.
        return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT &&
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
