/*
 * Wraps a ContainerInstanceId to identify one Xposed module instance.
 */
package com.cw.vir

data class ContainerModuleId internal constructor(val instanceId: ContainerInstanceId)
