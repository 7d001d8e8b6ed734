/*
 * Exposes container app instances to callers by string id, turning each id into an app key with
 * ContainerIds.parseApp and sending the call to the manager's instance, module and permission
 * helpers. Every suspend call runs inside manager.run, so the caller gets a Result instead of
 * handling the work directly. Ids going out are built with ContainerIds.app from a package name
 * and user id.
 */
package com.cw.vir

import android.content.Intent
import android.graphics.drawable.Drawable
import com.elrozo.virtual.client.core.VirtualCore

class ContainerApps(
    private val manager: ContainerManager,
) {
    suspend fun listInstances(): Result<List<AppInstanceInfo>> =
        manager.run {
            // App info is resolved once per package and reused for every instance of it
            val infos = linkedMapOf<String, AppInstanceInfo>()
            // Output keeps the order of instances.listInstances(). Example: two instances of one
            // package with userId 0 and 1 cause one info call and give two entries whose id and
            // userId differ.
            instances.listInstances().map { instance ->
                val appInfo = infos.getOrPut(instance.packageName) {
                    instances.info(instance)
                }
                appInfo.copy(
                    id = ContainerIds.app(instance.packageName, instance.userId),
                    userId = instance.userId,
                )
            }
        }
    suspend fun getIcon(id: String): Result<Drawable> =
        manager.run { instances.getIcon(ContainerIds.parseApp(id)) }
    suspend fun getInstanceCount(id: String): Result<Int> =
        manager.run { instances.getInstanceCount(ContainerIds.parseApp(id)) }

    suspend fun getUserDataSize(id: String): Result<UserDataSize> =
        manager.run { manager.dataSize(instances.getUserDataBytes(ContainerIds.parseApp(id))) }

    suspend fun getPackageName(id: String): Result<String> =
        manager.run { instances.getPackageName(ContainerIds.parseApp(id)) }
    suspend fun getVersion(id: String): Result<AppVersion> =
        manager.run { instances.getVersion(ContainerIds.parseApp(id)) }
    suspend fun getAppName(id: String): Result<String> =
        manager.run { instances.getAppName(ContainerIds.parseApp(id)) }

    suspend fun addInstance(id: String): Result<String> =
        manager.run {
            val key = ContainerIds.parseApp(id)
            // The new instance exists before its restrictions are copied, so a failed copy must
            // undo it.
            val added = instances.addInstance(key)
            try {
                manager.permissionActions.copyRestrictions(key, added)
            } catch (error: Exception) {
                try {
                    instances.removeInstance(added)
                } catch (removeError: Exception) {
                    // A failed rollback is attached to the original error, so the copy failure is
                    // still the one rethrown.
                    error.addSuppressed(removeError)
                }
                throw error
            }
            // The result is the id of the new instance, not the id passed in.
            ContainerIds.app(added.packageName, added.userId)
        }

    suspend fun launch(id: String): Result<Int> = manager.run { instances.launch(ContainerIds.parseApp(id)) }

    /**
     * The returned Int comes straight from instances.launch; onOutcome is called later by the
     * callback with OPENED or FAILED.
     */
    suspend fun launch(id: String, onOutcome: (AppLaunchOutcome) -> Unit): Result<Int> = manager.run {
        val callback = object : VirtualCore.UiCallback() {
            override fun onAppOpened(packageName: String, userId: Int) {
                onOutcome(AppLaunchOutcome.OPENED)
            }

            override fun onOpenFailed(packageName: String, userId: Int) {
                onOutcome(AppLaunchOutcome.FAILED)
            }
        }
        instances.launch(
            ContainerIds.parseApp(id),
            callback,
        )
    }

    suspend fun removeAllApps(): Result<ContainerClearResult> = manager.clearContainer()

    suspend fun clearAllUserData(): Result<ContainerBatchResult<String>> = manager.run {
        val result = instances.clearAllUserData()
        // Succeeded and failed keys are both turned into string ids, so callers can match them
        // against listInstances ids.
        ContainerBatchResult(
            succeeded = result.succeeded.map { ContainerIds.app(it.packageName, it.userId) },
            failures = result.failures.mapKeys { (key, _) -> ContainerIds.app(key.packageName, key.userId) },
        )
    }
    suspend fun removeInstance(id: String): Result<Unit> = manager.run {
        val appKey = ContainerIds.parseApp(id)
        instances.removeInstance(appKey)
        // Runs only after the removal returns; if removal throws, the UI registration is left
        // alone.
        modules.removeUiRegistrationIfUnused(appKey.packageName)
    }
    suspend fun clearUserData(id: String): Result<Unit> = manager.run { instances.clearUserData(ContainerIds.parseApp(id)) }
    suspend fun removeApp(id: String): Result<Unit> = manager.run {
        val appKey = ContainerIds.parseApp(id)
        instances.removeApp(appKey)
        modules.removeUiRegistrationIfUnused(appKey.packageName)
    }

    suspend fun grantPermission(id: String, permission: String): Result<Unit> =
        manager.run { manager.permissionActions.grantMotherPermission(ContainerIds.parseApp(id), permission) }

    suspend fun grantAllPermissions(id: String): Result<ContainerBatchResult<String>> =
        manager.run { manager.permissionActions.changeAllMotherPermissions(ContainerIds.parseApp(id), false) }

    suspend fun revokeAllPermissions(id: String): Result<ContainerBatchResult<String>> =
        manager.run { manager.permissionActions.changeAllMotherPermissions(ContainerIds.parseApp(id), true) }

    suspend fun listPermissions(id: String): Result<ContainerPermissionSnapshot> =
        manager.run { manager.permissionActions.listMotherPermissions(ContainerIds.parseApp(id)) }

    suspend fun listGrantedPermissions(id: String): Result<List<String>> =
        listPermissions(id).map { it.granted }

    suspend fun listNotGrantedPermissions(id: String): Result<List<String>> =
        listPermissions(id).map { it.notGranted }

    /**
     * Not wrapped in manager.run, so it returns the Intent directly rather than a Result.
     */
    fun createPermissionScreenIntent(id: String): Intent =
        manager.api.permissions.createPermissionScreenIntent(ContainerIds.parseApp(id))

}
