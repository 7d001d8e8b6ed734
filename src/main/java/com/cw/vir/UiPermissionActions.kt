/*
 * Reads and changes permission blocking for an app installed under one or more virtual users, and
 * treats a permission as allowed only when every installed user of the package has it granted.
 * Permission lists come from the instance's PackageInfo via instancePackage, which first requires
 * the host runtime and checks that the given user still has the app. Blocking sets a
 * VPackageManager flag, while unblocking goes through the wrapped ContainerPermissionApi's
 * grantPermission. Multi-user updates record each user's prior state and, on failure, restore
 * changed users in reverse order, with rollback errors attached as suppressed exceptions.
 */
package com.cw.vir

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.ipc.VPackageManager

internal class UiPermissionActions(
    private val context: Context,
    private val original: ContainerPermissionApi,
) {
    private val packages: VPackageManager
        get() = VPackageManager.get()

    /**
     * If the package has no installed users, all() returns true, so every requested permission
     * counts as allowed; granted for user 0 but not user 10 means denied.
     */
    fun listMotherPermissions(id: ContainerInstanceId): ContainerPermissionSnapshot {
        val requested = declaredPermissions(id)
        val targets = instances(id)
        val allowed = mutableListOf<String>()
        val denied = mutableListOf<String>()
        requested.forEach { permission ->
            val grantedEverywhere = targets.all { instance ->
                packages.checkPermission(permission, instance.packageName, instance.userId) ==
                    PackageManager.PERMISSION_GRANTED
            }
            if (grantedEverywhere) allowed += permission else denied += permission
        }
        return ContainerPermissionSnapshot(allowed, denied)
    }

    fun grantMotherPermission(id: ContainerInstanceId, permission: String) {
        // require throws IllegalArgumentException when the permission is not requested by the
        // package or is not a manageable runtime permission.
        require(permission in declaredPermissions(id) && runtimePermission(permission) != null) {
            context.getString(R.string.permission_undeclared_or_unmanageable, permission)
        }
        update(instances(id), permission, blocked = false)
    }

    fun changeAllMotherPermissions(
        id: ContainerInstanceId,
        blocked: Boolean,
    ): ContainerBatchResult<String> {
        val targets = instances(id)
        val succeeded = mutableListOf<String>()
        val failed = mutableMapOf<String, String>()
        // Non-runtime permissions are skipped rather than reported as failed, and each permission
        // is updated on its own, so one failure does not stop the rest.
        declaredPermissions(id).filter { runtimePermission(it) != null }.forEach { permission ->
            try {
                update(targets, permission, blocked)
                succeeded += permission
            } catch (error: Exception) {
                var reason = error.message ?: error.javaClass.simpleName
                // Suppressed exceptions come only from the rollback in update, so they mean some
                // users may still hold the new state.
                if (error.suppressed.isNotEmpty()) {
                    reason = context.getString(R.string.permission_rollback_failed, reason)
                }
                failed[permission] = reason
            }
        }
        return ContainerBatchResult(succeeded, failed)
    }

    /**
     * Only adds blocks on the single target user and never clears its existing ones; a setBlocked
     * failure stops the copy partway.
     */
    fun copyRestrictions(from: ContainerInstanceId, to: ContainerInstanceId) {
        declaredPermissions(from)
            .filter { runtimePermission(it) != null }
            .filter { isBlocked(from, it) }
            .forEach { setBlocked(to, it, true) }
    }

    private fun update(targets: List<ContainerInstanceId>, permission: String, blocked: Boolean) {
        // Captured before any change so that each target can be restored to its own earlier state.
        val previous = targets.associateWith { isBlocked(it, permission) }
        val changed = mutableListOf<ContainerInstanceId>()
        try {
            for (target in targets) {
                val wasBlocked = previous.getValue(target)
                if (blocked) {
                    if (!wasBlocked) {
                        setBlocked(target, permission, true)
                        changed += target
                    }
                } else {
                    // The target is recorded before the grant runs, so a grant that throws for
                    // this target still rolls it back to blocked.
                    if (wasBlocked) changed += target
                    original.grantPermission(target, permission)
                }
            }
        } catch (error: Exception) {
            // Undoes the changes newest first, and keeps going after a failed restore so the other
            // targets are still restored.
            changed.asReversed().forEach { target ->
                try {
                    setBlocked(target, permission, previous.getValue(target))
                } catch (rollback: Exception) {
                    error.addSuppressed(rollback)
                }
            }
            throw error
        }
    }

    fun setBlocked(id: ContainerInstanceId, permission: String, blocked: Boolean) {
        // check throws IllegalStateException when the store reports that it could not save the
        // flag.
        check(packages.setPermissionBlocked(id.packageName, id.userId, permission, blocked)) {
            context.getString(R.string.permission_save_failed, permission)
        }
    }

    fun isBlocked(id: ContainerInstanceId, permission: String): Boolean {
        return packages.isPermissionBlocked(id.packageName, id.userId, permission)
    }

    // Only dangerous permissions declared by the platform itself are manageable.
    fun runtimePermission(permission: String): PermissionInfo? {
        val info = try {
            context.packageManager.getPermissionInfo(permission, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }
        // Masking with PROTECTION_MASK_BASE drops the flag bits, so a level that combines
        // dangerous with extra flags still matches.
        return info.takeIf {
            it.packageName == "android" &&
                (it.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) ==
                PermissionInfo.PROTECTION_DANGEROUS
        }
    }

    private fun instances(id: ContainerInstanceId): List<ContainerInstanceId> {
        // Sorting gives update a stable order for both applying and rolling back; each entry
        // reuses the package from id with a different userId.
        return VirtualCore.get().getPackageInstalledUsers(id.packageName).sorted().map {
            id.copy(userId = it)
        }
    }

    fun instancePackage(id: ContainerInstanceId): PackageInfo {
        ContainerApiRuntime.requireHost()
        // A user without the app raises NoSuchElementException, and a null PackageInfo raises
        // IllegalStateException through error().
        if (!VirtualCore.get().isAppInstalledAsUser(id.userId, id.packageName)) {
            throw NoSuchElementException(context.getString(R.string.permission_instance_removed, id))
        }
        return packages.getPackageInfo(id.packageName, PackageManager.GET_PERMISSIONS, id.userId)
            ?: error(context.getString(R.string.permission_package_info_failed, id))
    }

    private fun declaredPermissions(id: ContainerInstanceId): List<String> {
        // A null requestedPermissions array becomes an empty list, and duplicates are removed.
        return instancePackage(id).requestedPermissions.orEmpty().distinct().sorted()
    }
}
