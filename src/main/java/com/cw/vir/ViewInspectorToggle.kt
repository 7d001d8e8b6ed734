/*
 * Suspend action that passes its enabled flag to the container service's setViewInspectorEnabled.
 */
package com.cw.vir

private class ViewInspectorToggle(
    private val activity: SettingsActivity,
    private val enabled: Boolean,
) {
    suspend operator fun invoke(): Result<Unit> =
        activity.container.service.setViewInspectorEnabled(enabled)
}
