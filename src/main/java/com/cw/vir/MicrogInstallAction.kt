/*
 * Installs one microG component through its registered picker and the container service.
 */
package com.cw.vir

import com.elrozo.virtual.remote.InstallResult

private class MicrogInstallAction(
    private val activity: SettingsActivity,
    private val component: ContainerImportApi.MicrogComponent,
) {
    suspend operator fun invoke(): Result<InstallResult?> {
        // Map.getValue throws when no picker exists for this component.
        val target = activity.microgPickers.getValue(component)
        return activity.container.service.pickAndImportMicrog(component, target)
    }
}
