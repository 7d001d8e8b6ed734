/*
 * Suspend action running the xposed pickAndImportModule with the activity's xposedPicker,
 * returning its Result.
 */
package com.cw.vir

private class XposedModulePicker(private val activity: SettingsActivity) {
    suspend operator fun invoke(): Result<List<XposedModuleInfo>?> =
        activity.container.xposed.pickAndImportModule(activity.xposedPicker)
}
