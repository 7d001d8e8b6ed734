/*
 * Suspend action that returns the container's clearContainer result unchanged.
 */
package com.cw.vir

private class ClearContainerAction(private val activity: SettingsActivity) {
    suspend operator fun invoke(): Result<ContainerClearResult> =
        activity.container.clearContainer()
}
