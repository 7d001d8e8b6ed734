@file:JvmName("MicrogServerConfigKt")

package com.cw.vir

import com.cw.vir.ContainerImportApi.MicrogComponent

/**
 * The linked set keeps enum declaration order and collapses duplicate package names.
 */
val microgPackages = MicrogComponent.entries.mapTo(linkedSetOf()) { it.packageName }

val MicrogComponent.packageName: String get() = MicroGInstaller.EXPECTED_PACKAGE[slot]

val MicrogComponent.displayNameRes: Int get() = when (this) {
    MicrogComponent.GMS_CORE -> R.string.microg_component_gms
    MicrogComponent.VENDING_CORE -> R.string.microg_component_vending
    MicrogComponent.GSF_CORE -> R.string.microg_component_gsf
}
