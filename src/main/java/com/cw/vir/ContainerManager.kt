/*
 * Exposes container operations as suspend functions that return Result values. One application
 * context and one ContainerApi are shared by the permission actions and the app, service and
 * Xposed helpers. Each operation goes through run, which moves to the IO dispatcher and refuses
 * work until the virtual engine has started in its main process. It then calls the operation on
 * the shared api inside ContainerApiRuntime.mutate. requirePackageImport and requireInstall turn
 * unsuccessful install outcomes into INSTALL_FAILED errors.
 */
package com.cw.vir

import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.xposed.XposedModules
import com.elrozo.virtual.remote.InstallResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ContainerManager internal constructor(context: Context) {
    internal val context = context.applicationContext
    internal val api = ContainerApi(this.context)

    /**
     * Reads api.permissions, so this property must stay declared after api in initialization
     * order.
     */
    internal val permissionActions =
        UiPermissionActions(this.context, api.permissions)

    val app = ContainerApps(this)
    val service = ContainerServices(this)
    val xposed = ContainerXposed(this)

    suspend fun importPackage(source: Uri): Result<ContainerImportApi.PackageImportResult> =
        run { requirePackageImport(imports.importPackage(source)) }

    /**
     * The file's name labels the import, and its inputStream function is passed as the stream
     * supplier.
     */
    suspend fun importPackage(source: File): Result<ContainerImportApi.PackageImportResult> =
        run { requirePackageImport(context.importUiPackage(source.name, source::inputStream)) }

    suspend fun pickAndImportPackage(
        picker: ContainerFilePicker,
    ): Result<ContainerImportApi.PackageImportResult?> =
        pickAndImport(picker, ContainerFileFilter.INSTALL_PACKAGE) { importPackage(it) }

    suspend fun importInstalledApp(packageName: String): Result<InstallResult> =
        run { requireInstall(imports.importInstalledApp(packageName)) }

    suspend fun clearContainer(): Result<ContainerClearResult> =
        run { clearContainer() }

    internal suspend fun listHostApps(): Result<List<HostAppInfo>> = run {
        ImportHelper.listInstalledApps(context).map { app ->
            HostAppInfo(app.packageName, app.label, app.system)
        }
    }

    internal suspend fun importProbe(asset: String): Result<ContainerImportApi.PackageImportResult> =
        run { requirePackageImport(context.importUiPackage(asset) { context.assets.open(asset) }) }

    internal suspend fun detectProtection(packageName: String): Result<String?> =
        run { ProtectionDetector.detect(context, packageName) }

    internal fun isXposedRuntimeSupported(): Boolean = XposedModules.isRuntimeSupported()

    /** Runs [operation] on the IO dispatcher once the engine has started, wrapping the outcome in a [Result]. */
    internal suspend fun <T> run(operation: ContainerApi.() -> T): Result<T> = containerResult {
        withContext(Dispatchers.IO) {
            val startupError = ContainerApp.startupError
            // Fails with ENGINE_UNAVAILABLE if startup recorded an error, the engine has not
            // started, or this is not its main process. Any recorded startup error is passed along
            // with the failure.
            if (startupError != null ||
                !VirtualCore.get().isStartup() ||
                !VirtualCore.get().isMainProcess
            ) {
                containerError(
                    ContainerError.ENGINE_UNAVAILABLE,
                    context.getString(R.string.error_engine_not_ready),
                    startupError,
                )
            }
            ContainerApiRuntime.mutate {
                // Throws if the coroutine was cancelled before the operation starts.
                coroutineContext.ensureActive()
                operation(api)
            }
        }
    }

    internal fun dataSize(bytes: Long): UserDataSize =
        UserDataSize(
            bytes = bytes,
            formatted = Formatter.formatFileSize(context, bytes),
        )

    internal fun requirePackageImport(
        summary: ContainerImportApi.PackageImportResult,
    ): ContainerImportApi.PackageImportResult =
        summary.apply {
            // A summary with at least one installed package is returned as it is, even when
            // failedCount is above zero. Only when nothing installed must the single result
            // succeed. For example, installed 2 and failed 1 passes, while installed 0 with a null
            // result fails.
            if (installedCount == 0) requireInstall(summary.result)
        }

    /**
     * A null result reports error_install_no_result. A failed result reports its own error text,
     * or the same fallback when that text is null.
     */
    private fun requireInstall(result: InstallResult?): InstallResult =
        result?.takeIf(InstallResult::isSuccess)
            ?: containerError(
                ContainerError.INSTALL_FAILED,
                result?.error ?: context.getString(R.string.error_install_no_result),
            )
}

/** Picks a file with [picker] and passes its URI to [importer]; a cancelled pick yields null. */
suspend fun <T> pickAndImport(
    picker: ContainerFilePicker,
    filter: ContainerFileFilter,
    importer: suspend (Uri) -> Result<T>
): Result<T?> = containerResult {
    val uri = picker.pick(filter)
    // getOrThrow rethrows an importer failure inside containerResult, so it comes back as a failed
    // Result and not as a null.
    if (uri == null) null else importer(uri).getOrThrow()
}

/**
 * Builds instance details from the id. The combined id comes from ContainerIds.app, and the name
 * and version come from the receiving ContainerInstanceApi.
 */
fun ContainerInstanceApi.info(id: ContainerInstanceId): AppInstanceInfo = AppInstanceInfo(
    id = ContainerIds.app(id.packageName, id.userId),
    packageName = id.packageName,
    userId = id.userId,
    name = getAppName(id),
    version = getVersion(id)
)
