/*
 * Groups the container sub-APIs and runs blocking work off the main thread. submit runs each block
 * on one shared background thread in submission order, then posts its Result, value or caught
 * exception, to the main looper.
 */
package com.cw.vir

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class ContainerApi(context: Context) {
    val imports = ContainerImportApi(context)
    val instances = ContainerInstanceApi(context)
    val permissions = ContainerPermissionApi(context)
    val modules = ContainerModuleApi(context)
    val diagnostics = ContainerDiagnosticsApi()

    /**
     * Both removals run inside a single mutate call, so no other mutation can run between them.
     */
    fun clearContainer(): ContainerClearResult = ContainerApiRuntime.mutate {
        ContainerClearResult(
            instances.removeAllApps(),
            modules.removeRegistrationsWithoutInstances()
        )
    }

    fun <T> submit(work: ContainerApi.() -> T, onComplete: (Result<T>) -> Unit) {
        worker.execute {
            val result = runCatching { work(this@ContainerApi) }
            mainHandler.post { onComplete(result) }
        }
    }

    /**
     * These are shared by every ContainerApi, so work submitted from any instance is serialized.
     */
    private companion object {
        private val worker = Executors.newSingleThreadExecutor()
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
