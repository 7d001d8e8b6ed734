/*
 * Guards container operations: requireHost throws unless the engine started and this is the main
 * process, and mutate also takes one lock so mutations run one at a time.
 */
package com.cw.vir

import com.elrozo.virtual.client.core.VirtualCore

internal object ContainerApiRuntime {
    private val mutationLock = Any()

    fun requireHost() {
        ContainerApp.startupError?.let {
            throw IllegalStateException(AppStrings.get(R.string.error_engine_startup), it)
        }
        check(VirtualCore.get().isMainProcess) {
            AppStrings.get(R.string.error_engine_host_process)
        }
    }

    fun <T> mutate(operation: () -> T): T {
        requireHost()
        // The host check runs before the lock is taken, so a failing check never waits on another
        // mutation.
        return synchronized(mutationLock, operation)
    }
}
