/*
 * Reads and changes the permissions a virtual app instance requests, as the virtual package
 * manager sees them. Each operation first checks that the instance is installed for its user and
 * loads its package info with permissions. Reads sort each requested permission by the virtual
 * permission check, and writes toggle the virtual blocked flag. A grant also needs the host app to
 * hold the permission, or all-files access when StoragePermissionCompat says it applies, and it
 * re-checks the virtual state afterwards.
 */
package com.cw.vir

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.ipc.VPackageManager
import com.elrozo.virtual.client.permission.StoragePermissionCompat

class ContainerPermissionApi internal constructor(context: Context) {
    /**
     * The application context is kept, with the given context as a fallback when that is null.
     */
    private val context: Context = context.applicationContext ?: context
    /**
     * Because this is a getter, VPackageManager.get() is called on each use rather than stored.
     */
    private val virtualPackages: VPackageManager get() = VPackageManager.get()

    /** Creates an intent for the permission screen of one virtual app instance. */
    fun createPermissionScreenIntent(id: ContainerInstanceId): Intent =
        PermissionsActivity.forApp(context, id.packageName, id.userId)

    /** Returns declared permissions classified by this instance's virtual permission state. */
    fun listPermissions(id: ContainerInstanceId): ContainerPermissionSnapshot {
        val packageInfo = instancePackage(id)
        // Removing duplicates and sorting keep both result lists in a stable order. A package with
        // no requested permissions gives two empty lists.
        val declaredPermissions = packageInfo.requestedPermissions.orEmpty().distinct().sorted()
        val granted = mutableListOf<String>()
        val notGranted = mutableListOf<String>()
        declaredPermissions.forEach { permission ->
            if (isGranted(id, permission)) granted += permission else notGranted += permission
        }
        return ContainerPermissionSnapshot(granted, notGranted)
    }

    /**
     * Both helpers build the full snapshot and discard the other list.
     */
    fun listGrantedPermissions(id: ContainerInstanceId): List<String> =
        listPermissions(id).granted

    fun listNotGrantedPermissions(id: ContainerInstanceId): List<String> =
        listPermissions(id).notGranted

    fun grantPermission(id: ContainerInstanceId, permission: String) = ContainerApiRuntime.mutate {
        val packageInfo = instancePackage(id)
        // A permission that was not requested, or is not manageable, fails with
        // IllegalArgumentException before anything changes.
        require(permission in packageInfo.requestedPermissions.orEmpty()) {
            context.getString(R.string.permission_not_declared, permission)
        }
        require(isManageable(permission)) { context.getString(R.string.permission_unmanageable, permission) }
        grant(id, packageInfo, permission)
    }

    fun grantAllPermissions(id: ContainerInstanceId): ContainerBatchResult<String> =
        updatePermissions(id) { packageInfo, permission -> grant(id, packageInfo, permission) }

    fun revokeAllPermissions(id: ContainerInstanceId): ContainerBatchResult<String> =
        updatePermissions(id) { _, permission -> setBlocked(id, permission, blocked = true) }

    private fun updatePermissions(
        id: ContainerInstanceId,
        update: (PackageInfo, String) -> Unit,
    ): ContainerBatchResult<String> = ContainerApiRuntime.mutate {
        val packageInfo = instancePackage(id)
        val declaredPermissions = packageInfo.requestedPermissions.orEmpty().distinct().sorted()
        val succeeded = mutableListOf<String>()
        val failed = linkedMapOf<String, String>()
        // Permissions that are not manageable are skipped and appear in neither list of the
        // result.
        declaredPermissions.filter(::isManageable).forEach { permission ->
            try {
                update(packageInfo, permission)
                succeeded += permission
            } catch (error: Exception) {
                failed[permission] = error.message ?: error.javaClass.simpleName
            }
        }
        ContainerBatchResult(succeeded, failed)
    }

    private fun grant(id: ContainerInstanceId, installed: PackageInfo, permission: String) {
        // Missing application info counts as the highest possible target SDK.
        val targetSdk = installed.applicationInfo?.targetSdkVersion ?: Int.MAX_VALUE
        val allFilesAccessGranted = StoragePermissionCompat.usesAllFiles(permission, targetSdk) &&
            StoragePermissionCompat.hasAllFilesAccess()
        // Unless all-files access covers the permission, the host must hold it. Otherwise a
        // SecurityException is thrown and nothing is unblocked.
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !allFilesAccessGranted) {
            throw SecurityException(context.getString(R.string.permission_host_not_granted, permission))
        }
        setBlocked(id, permission, blocked = false)
        // If the virtual check still denies the permission after the flag is saved, this throws
        // IllegalStateException.
        check(isGranted(id, permission)) {
            context.getString(R.string.permission_virtual_check_denied, permission)
        }
    }

    private fun setBlocked(id: ContainerInstanceId, permission: String, blocked: Boolean) {
        // A false result from the virtual package manager becomes an IllegalStateException.
        check(virtualPackages.setPermissionBlocked(id.packageName, id.userId, permission, blocked)) {
            context.getString(R.string.permission_save_failed, permission)
        }
    }

    private fun isGranted(id: ContainerInstanceId, permission: String): Boolean =
        virtualPackages.checkPermission(permission, id.packageName, id.userId) ==
            PackageManager.PERMISSION_GRANTED

    private fun isManageable(permission: String): Boolean {
        val permissionInfo = try {
            context.packageManager.getPermissionInfo(permission, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        // Only dangerous permissions defined by the platform package qualify. A normal or
        // signature permission, or one another app defines, does not, and an unknown name returns
        // false above instead of throwing.
        return permissionInfo.packageName == "android" &&
            (permissionInfo.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) ==
            PermissionInfo.PROTECTION_DANGEROUS
    }

    private fun instancePackage(id: ContainerInstanceId): PackageInfo {
        ContainerApiRuntime.requireHost()
        // A removed instance fails here before any package info is requested.
        check(VirtualCore.get().isAppInstalledAsUser(id.userId, id.packageName)) {
            context.getString(R.string.permission_instance_removed, id)
        }
        return virtualPackages.getPackageInfo(id.packageName, PackageManager.GET_PERMISSIONS, id.userId)
            ?: error(context.getString(R.string.permission_package_info_failed, id))
    }

}
