/*
 * Holds permission names split into granted and not granted.
 */
package com.cw.vir

data class ContainerPermissionSnapshot(
    val granted: List<String>,
    val notGranted: List<String>
)
