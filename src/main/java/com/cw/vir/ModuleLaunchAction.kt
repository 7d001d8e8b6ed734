/*
 * Launches one Xposed module by id and passes on the container's Int result.
 */
package com.cw.vir

private class ModuleLaunchAction(
    private val activity: SettingsActivity,
    private val module: XposedModuleInfo,
) {
    suspend operator fun invoke(): Result<Int> {
        return activity.container.xposed.launchModule(module.id)
    }
}
