/*
 * Describes an Xposed module, its app instance, enabled state and scope.
 */
package com.cw.vir

data class XposedModuleInfo(
    val id: String,
    val app: AppInstanceInfo,
    val enabled: Boolean,
    val scope: Set<String>,
)
