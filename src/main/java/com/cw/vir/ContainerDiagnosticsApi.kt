/*
 * Reads and turns off the view inspector setting, going through ContainerApiRuntime before either
 * access.
 */
package com.cw.vir

import com.elrozo.virtual.client.debug.ViewInspectorSettings

class ContainerDiagnosticsApi {
    fun isViewInspectorEnabled(): Boolean {
        ContainerApiRuntime.requireHost()
        return ViewInspectorSettings.isEnabled()
    }

    fun disableViewInspector() {
        ContainerApiRuntime.mutate {
            // Writes only when the setting is currently on.
            if (ViewInspectorSettings.isEnabled()) ViewInspectorSettings.setEnabled(false)
        }
    }
}
