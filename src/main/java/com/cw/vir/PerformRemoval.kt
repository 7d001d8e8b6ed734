package com.cw.vir

import com.cw.vir.MainActivity.Removal

/**
 * Every removal keys on the instance id; adding a Removal value requires another branch.
 */
internal suspend fun MainActivity.confirmRemovalAction(pending: Removal, inst: AppInstanceInfo): Result<Unit> {
    val current = container.app
    return when (pending) {
        Removal.REMOVE_INSTANCE -> current.removeInstance(inst.id)
        Removal.UNINSTALL_APP -> current.removeApp(inst.id)
        Removal.CLEAR_DATA -> current.clearUserData(inst.id)
    }
}
