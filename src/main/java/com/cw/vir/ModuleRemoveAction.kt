/*
 * Removes one Xposed module instance by id through the container and returns its Result.
 */
package com.cw.vir

private class ModuleRemoveAction(
    private val activity: SettingsActivity,
    private val module: XposedModuleInfo,
) {
    suspend operator fun invoke(): Result<Unit> {
        return activity.container.xposed.removeModuleInstance(module.id)
    }
}
