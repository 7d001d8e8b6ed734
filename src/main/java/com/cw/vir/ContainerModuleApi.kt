/*
 * Manages Xposed modules for virtual app instances by matching each instance to the XposedModules
 * registry through its package name. Details are read through ContainerInstanceApi and
 * ContainerPermissionApi, and every read first looks the module up so that a package that is no
 * longer registered ends in an error. Changes run inside ContainerApiRuntime.mutate, and the app
 * kills run only after the registry is edited. Bulk operations handle items one at a time and
 * record each failure instead of stopping at the first one.
 */
package com.cw.vir

import android.content.Context
import android.graphics.drawable.Drawable
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.xposed.XposedModules

class ContainerModuleApi internal constructor(context: Context) {
    private val instances = ContainerInstanceApi(context)
    private val permissions = ContainerPermissionApi(context)

    fun listModuleInstances(): List<ContainerModuleId> {
        ContainerApiRuntime.requireHost()
        // A set makes the filter below a membership test. Instances whose package has no registry
        // entry are left out.
        val packageNames = XposedModules.list().mapTo(mutableSetOf()) { it.packageName }
        return instances.listInstances()
            .filter { it.packageName in packageNames }
            .map(::ContainerModuleId)
    }

    fun getModuleIcon(id: ContainerModuleId): Drawable =
        instances.getIcon(registeredInstance(id))

    fun getModuleUserDataBytes(id: ContainerModuleId): Long =
        instances.getUserDataBytes(registeredInstance(id))

    fun getModuleVersionName(id: ContainerModuleId): String? =
        instances.getVersionName(registeredInstance(id))

    fun getModuleVersionCode(id: ContainerModuleId): Long =
        instances.getVersionCode(registeredInstance(id))

    fun getModuleName(id: ContainerModuleId): String =
        instances.getAppName(registeredInstance(id))

    fun getModulePermissions(id: ContainerModuleId): ContainerPermissionSnapshot =
        permissions.listPermissions(registeredInstance(id))

    fun isModuleLoadingEnabled(): Boolean {
        ContainerApiRuntime.requireHost()
        return VirtualCore.get().isXposedEnabled
    }

    fun isModuleEnabled(id: ContainerModuleId): Boolean {
        instances.getPackageName(id.instanceId)
        return registeredModule(id).enabled
    }

    fun pauseModuleLoading() {
        ContainerApiRuntime.mutate {
            val affectedPackages = XposedModules.setLoadingEnabled(false)
            stopAffectedApps(affectedPackages)
        }
    }

    fun disableModule(id: ContainerModuleId) {
        ContainerApiRuntime.mutate {
            // Locking on the XposedModules class keeps the lookup and the reconfiguration from
            // interleaving with the removals in this class. Apps are killed only after the lock is
            // released.
            val affectedPackages = synchronized(XposedModules::class.java) {
                instances.getPackageName(id.instanceId)
                val module = registeredModule(id)
                // The module's existing scope is kept and only its enabled flag is turned off. The
                // returned package set goes to stopAffectedApps.
                XposedModules.configure(module.packageName, false, module.scope)
            }
            stopAffectedApps(affectedPackages)
        }
    }

    fun removeModuleInstance(id: ContainerModuleId) {
        ContainerApiRuntime.mutate {
            val affectedPackages = synchronized(XposedModules::class.java) {
                val module = registeredModule(id)
                val installedUsers = VirtualCore.get().getPackageInstalledUsers(module.packageName)
                // There are three cases. If this user still has the package, the instance is
                // removed. If other users have it but this one does not, the call fails. If no
                // user has it, only the registration cleanup below runs.
                if (id.instanceId.userId in installedUsers) {
                    instances.removeInstance(id.instanceId)
                } else if (installedUsers.isNotEmpty()) {
                    error(AppStrings.get(R.string.xposed_instance_already_removed, id.instanceId))
                }
                // This returns an empty set while any user still has the package, so removing one
                // of several instances keeps the registration.
                removeRegistrationIfUnused(module.packageName)
            }
            stopAffectedApps(affectedPackages)
        }
    }

    fun removeAllModuleInstances(): ContainerBatchResult<ContainerModuleId> =
        ContainerApiRuntime.mutate {
            // The instance list is taken once. A failed removal is recorded, and the remaining
            // instances are still processed.
            batch(listModuleInstances(), ::removeModuleInstance)
        }

    internal fun removeRegistrationsWithoutInstances(): ContainerBatchResult<String> =
        ContainerApiRuntime.mutate {
            val virtualCore = VirtualCore.get()
            val packages = XposedModules.list().map { it.packageName }.filter { packageName ->
                virtualCore.getPackageInstalledUsers(packageName).isEmpty()
            }
            batch(packages) { packageName ->
                val affectedPackages = synchronized(XposedModules::class.java) {
                    // The check is repeated under the lock because an instance may have been
                    // installed since the filter above ran. Throwing here marks the package as
                    // failed in the result.
                    if (virtualCore.getPackageInstalledUsers(packageName).isNotEmpty()) {
                        error(AppStrings.get(R.string.xposed_instances_already_exist, packageName))
                    }
                    XposedModules.remove(packageName)
                }
                stopAffectedApps(affectedPackages)
            }
        }

    private fun removeRegistrationIfUnused(packageName: String): Set<String> {
        if (VirtualCore.get().getPackageInstalledUsers(packageName).isNotEmpty()) return emptySet()
        return XposedModules.remove(packageName)
    }

    private fun registeredInstance(id: ContainerModuleId): ContainerInstanceId {
        registeredModule(id)
        return id.instanceId
    }

    private fun registeredModule(id: ContainerModuleId): XposedModules.Module {
        ContainerApiRuntime.requireHost()
        // Only the package name is matched, so every instance of one package maps to the same
        // registry entry.
        return XposedModules.list().firstOrNull { it.packageName == id.instanceId.packageName }
            ?: error(AppStrings.get(R.string.xposed_package_already_removed, id.instanceId.packageName))
    }

    private fun stopAffectedApps(packageNames: Set<String>) {
        val virtualCore = VirtualCore.get()
        // The host package is skipped, so only virtual apps are killed.
        packageNames.forEach { packageName ->
            // -1 kills the app for all virtual users
            if (packageName != virtualCore.hostPkg) virtualCore.killApp(packageName, -1)
        }
    }

    private fun <T> batch(items: List<T>, operation: (T) -> Unit): ContainerBatchResult<T> {
        val succeeded = mutableListOf<T>()
        val failed = linkedMapOf<T, String>()
        items.forEach { item ->
            try {
                operation(item)
                succeeded += item
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                throw error
            } catch (error: Exception) {
                // When the exception has no message, its class name is used, so every failed item
                // gets some text.
                failed[item] = error.message ?: error.javaClass.simpleName
            }
        }
        return ContainerBatchResult(succeeded, failed)
    }
}
