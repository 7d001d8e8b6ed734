/*
 * Suspend action that returns the container's clearAllUserData batch result.
 */
package com.cw.vir

private class ClearAllUserDataAction(private val activity: SettingsActivity) {
    suspend operator fun invoke(): Result<ContainerBatchResult<String>> =
        activity.container.app.clearAllUserData()
}
