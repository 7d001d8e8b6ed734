/*
 * Enables or disables one Xposed module by id through the container and returns the Result
 * unchanged.
 */
package com.cw.vir

private class ModuleEnableAction(
    private val activity: SettingsActivity,
    private val module: XposedModuleInfo,
    private val enabled: Boolean,
) {
    suspend operator fun invoke(): Result<Unit> {
        return activity.container.xposed.setModuleEnabled(module.id, enabled)
    }
}
