/*
 * Exposes container settings and microG imports as suspend calls, each run through the manager's
 * run helper, which hands back a Result. The view inspector and microG toggles read their current
 * state from the manager's diagnostics and imports. microG components can be imported from a file,
 * a URI or a picker selection.
 */
package com.cw.vir

import android.net.Uri
import com.cw.vir.ContainerImportApi.MicrogComponent
import com.elrozo.virtual.client.debug.ViewInspectorSettings
import com.elrozo.virtual.remote.InstallResult
import java.io.File

class ContainerServices internal constructor(
    private val manager: ContainerManager
) {
    suspend fun isViewInspectorEnabled(): Result<Boolean> = manager.run {
        diagnostics.isViewInspectorEnabled()
    }

    suspend fun setViewInspectorEnabled(enabled: Boolean): Result<Unit> = manager.run {
        // Writes the setting only when it differs from the current state, so repeating the same
        // value does nothing.
        if (diagnostics.isViewInspectorEnabled() != enabled) {
            ViewInspectorSettings.setEnabled(enabled)
        }
    }

    suspend fun isMicrogEnabled(): Result<Boolean> = manager.run {
        imports.isMicrogEnabled()
    }

    suspend fun setMicrogEnabled(enabled: Boolean): Result<Unit> = manager.run {
        if (enabled) {
            // Refuse to enable microG while any of its components is missing
            val missing = MicroGInstaller.missingSummary(manager.context)
            if (missing.isNotEmpty()) {
                containerError(
                    ContainerError.NOT_FOUND,
                    manager.context.getString(R.string.microg_missing_components, missing)
                )
            }
        }
        // Disabling skips the component check.
        imports.setMicrogEnabled(enabled)
    }

    suspend fun importMicrog(
        component: MicrogComponent,
        source: File
    ): Result<InstallResult> = manager.run {
        imports.importMicrog(component, source)
    }

    suspend fun importMicrog(
        component: MicrogComponent,
        source: Uri
    ): Result<InstallResult> = manager.run {
        imports.importMicrog(component, source)
    }

    /**
     * Limits the picker to APK files and passes the chosen source to importMicrog; the nullable
     * result type comes from pickAndImport.
     */
    suspend fun pickAndImportMicrog(
        component: MicrogComponent,
        picker: ContainerFilePicker
    ): Result<InstallResult?> = pickAndImport(picker, ContainerFileFilter.APK) { source ->
        importMicrog(component, source)
    }
}
