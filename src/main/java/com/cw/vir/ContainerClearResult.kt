/*
 * Groups two string-keyed batch outcomes, one for applications and one for module registrations.
 */
package com.cw.vir

data class ContainerClearResult(
    val applications: ContainerBatchResult<String>,
    val moduleRegistrations: ContainerBatchResult<String>,
)
