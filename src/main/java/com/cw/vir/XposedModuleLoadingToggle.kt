/*
 * Suspend action that passes its enabled flag to the container's xposed setModuleLoadingEnabled.
 */
package com.cw.vir

private class XposedModuleLoadingToggle(
    private val activity: SettingsActivity,
    private val enabled: Boolean,
) {
    suspend operator fun invoke(): Result<Unit> =
        activity.container.xposed.setModuleLoadingEnabled(enabled)
}
