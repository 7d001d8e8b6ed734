package com.cw.vir

import android.graphics.drawable.Drawable
import android.net.Uri
import com.elrozo.virtual.client.xposed.XposedModules
import java.io.File

/** Manage Xposed modules imports, enablement, scope, and installed instances. */
class ContainerXposed internal constructor(
    private val manager: ContainerManager,
) {
    /** Check whether module loading is enabled globally. */
    suspend fun isModuleLoadingEnabled(): Result<Boolean> {
        return manager.run { modules.isModuleLoadingEnabled() }
    }

    /** Enable or disable module loading globally. */
    suspend fun setModuleLoadingEnabled(enabled: Boolean): Result<Unit> {
        return manager.run { modules.setModuleLoadingEnabled(enabled) }
    }

    /** Import a module APK from a file and return its module instances. */
    suspend fun importModule(source: File): Result<List<XposedModuleInfo>> = manager.run {
        val module = modules.importApk(source)
        // Returns every installed instance of the imported package, not only a new one, and each
        // is paired with this same registration.
        modules.instancesOf(module.packageName).map { instances.moduleInfo(it, module) }
    }

    /** Import a module APK from a document URI and return its module instances. */
    suspend fun importModule(source: Uri): Result<List<XposedModuleInfo>> = manager.run {
        val module = modules.importApk(source)
        modules.instancesOf(module.packageName).map { instances.moduleInfo(it, module) }
    }

    /** Pick a module through the caller's file picker and import the selected APK. */
    suspend fun pickAndImportModule(
        picker: ContainerFilePicker,
    ): Result<List<XposedModuleInfo>?> {
        return pickAndImport(picker, ContainerFileFilter.APK, ::importModule)
    }

    /** List all registered modules and their installed instances. */
    suspend fun listModuleInstances(): Result<List<XposedModuleInfo>> = manager.run {
        // If two registrations share a package name, the later one wins.
        val registrations = modules.listRegistrations().associateBy { it.packageName }
        // Instances whose package has no registration are left out rather than failing the
        // listing.
        instances.listInstances().mapNotNull { instance ->
            registrations[instance.packageName]?.let { registration ->
                instances.moduleInfo(ContainerModuleId(instance), registration)
            }
        }
    }

    /** Read a registered module icon. */
    suspend fun getIcon(id: String): Result<Drawable> {
        return manager.run { modules.getModuleIcon(moduleId(id)) }
    }

    /** Calculate the selected module instance user data footprint. */
    suspend fun getUserDataSize(id: String): Result<UserDataSize> = manager.run {
        manager.dataSize(modules.getModuleUserDataBytes(moduleId(id)))
    }

    /** Read the version of a registered module instance. */
    suspend fun getVersion(id: String): Result<AppVersion> = manager.run {
        val moduleId = moduleId(id)
        modules.registrationForInstance(moduleId)
        instances.getVersion(moduleId.instanceId)
    }

    /** Read the registered module display name. */
    suspend fun getAppName(id: String): Result<String> {
        return manager.run { modules.getModuleName(moduleId(id)) }
    }

    /** List granted and not-granted module instance permissions together. */
    suspend fun listPermissions(
        id: String,
    ): Result<ContainerPermissionSnapshot> {
        return manager.run { modules.getModulePermissions(moduleId(id)) }
    }

    /** List permissions granted to the selected module instance. */
    suspend fun listGrantedPermissions(id: String): Result<List<String>> {
        // Each call reads the whole permission snapshot again, so asking for both lists reads it
        // twice.
        return listPermissions(id).map { it.granted }
    }

    /** List module instance permissions that are not granted yet. */
    suspend fun listNotGrantedPermissions(id: String): Result<List<String>> {
        return listPermissions(id).map { it.notGranted }
    }

    /** Remove every installed Xposed module instance. */
    suspend fun removeAllModuleInstances(): Result<ContainerBatchResult<String>> = manager.run {
        // Failures are re-keyed to the string id form so callers can pass them back to the
        // per-instance methods.
        val result = modules.removeAllModuleInstances()
        ContainerBatchResult(
            succeeded = result.succeeded.map { it.stringId() },
            failures = result.failures.mapKeys { it.key.stringId() },
        )
    }

    /** Remove the selected module instance. */
    suspend fun removeModuleInstance(id: String): Result<Unit> {
        return manager.run { modules.removeModuleInstance(moduleId(id)) }
    }

    /** Check whether a selected module instance is enabled. */
    suspend fun isModuleEnabled(id: String): Result<Boolean> {
        return manager.run { modules.isModuleEnabled(moduleId(id)) }
    }

    /** Enable or disable a selected module instance explicitly. */
    suspend fun setModuleEnabled(id: String, enabled: Boolean): Result<Unit> {
        return manager.run { modules.setModuleEnabled(moduleId(id), enabled) }
    }

    /** Launch one selected Xposed module instance. */
    suspend fun launchModule(id: String): Result<Int> {
        return manager.run { modules.launch(moduleId(id)) }
    }

    /** Enable a module instance only for one target package. */
    suspend fun setScope(id: String, targetPackage: String): Result<Unit> {
        // This replaces the whole scope with the single package rather than adding it.
        return setScope(id, setOf(targetPackage))
    }

    /** Replace the target package scope of a selected module instance. */
    suspend fun setScope(id: String, targetPackages: Set<String>): Result<Unit> {
        return manager.run { modules.setScope(moduleId(id), targetPackages) }
    }

    /**
     * Ids must be in the form that ContainerIds.xposed produces, since parseXposed reads them
     * back.
     */
    private fun moduleId(id: String) = ContainerModuleId(ContainerIds.parseXposed(id))

    /**
     * Built from package name and user id, so one package installed for two users gives two
     * distinct ids.
     */
    private fun ContainerModuleId.stringId() = ContainerIds.xposed(
        instanceId.packageName,
        instanceId.userId,
    )

    /**
     * Enabled state and scope come from the package registration, so every instance of one package
     * reports the same values here.
     */
    private fun ContainerInstanceApi.moduleInfo(
        id: ContainerModuleId,
        module: XposedModules.Module,
    ) = XposedModuleInfo(
        id.stringId(),
        info(id.instanceId),
        module.enabled,
        module.scope,
    )
}
