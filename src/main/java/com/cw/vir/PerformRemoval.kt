/*
 * Maps each Removal mode to the matching operation on container.app for the instance's id, and
 * returns that operation's Result.
 */
package com.cw.vir

import com.cw.vir.MainActivity.Removal

internal suspend fun MainActivity.performRemoval(mode: Removal, instance: AppInstanceInfo): Result<Unit> {
    val current = container.app
    return when (mode) {
        Removal.REMOVE_INSTANCE -> current.removeInstance(instance.id)
        Removal.UNINSTALL_APP -> current.removeApp(instance.id)
        Removal.CLEAR_DATA -> current.clearUserData(instance.id)
    }
}
