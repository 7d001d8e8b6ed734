/*
 * Validates import requests and passes them to ImportHelper and MicroGInstaller, and turns microG
 * (GMS) support on or off for every container user. Each call that changes state runs inside
 * ContainerApiRuntime.mutate, while isMicrogEnabled only calls requireHost before reading.
 * Enabling installs the expected packages for each user before it saves the setting. Disabling
 * saves the setting first and then uninstalls. Both check the saved value by reading it back.
 */
package com.cw.vir

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.elrozo.virtual.GmsSupport
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.os.VUserManager
import com.elrozo.virtual.remote.InstallResult
import java.io.File
import java.io.IOException

/** Import API backed by ImportHelper and MicroGInstaller. */
class ContainerImportApi(context: Context) {
    /**
     * Falls back to the given context when applicationContext is null.
     */
    private val appContext = context.applicationContext ?: context

    fun createPackagePickerIntent(): Intent =
        createContainerPickerIntent(appContext, ContainerFileFilter.INSTALL_PACKAGE)

    fun createMicrogPickerIntent(): Intent =
        createContainerPickerIntent(appContext, ContainerFileFilter.APK)

    data class PackageImportResult(
        val result: InstallResult?,
        val installedCount: Int,
        val failedCount: Int
    )

    /**
     * Only content URIs are accepted. use closes the stream even if the import throws, and a URI
     * without a last path segment is imported under the name "import".
     */
    fun importPackage(uri: Uri): PackageImportResult = ContainerApiRuntime.mutate {
        requireDocument(uri)
        val input = appContext.contentResolver.openInputStream(uri)
            ?: throw IOException(appContext.getString(R.string.import_open_failed))
        val summary = input.use { stream ->
            ImportHelper.importStream(appContext, stream, uri.lastPathSegment ?: "import")
        }
        PackageImportResult(summary.result, summary.installedCount, summary.failedCount)
    }

    fun importInstalledApp(packageName: String): InstallResult = ContainerApiRuntime.mutate {
        require(packageName.isNotBlank()) { appContext.getString(R.string.import_package_required) }
        // A blank name and the host app's own package are both refused, and a null helper result
        // becomes an IOException.
        require(packageName != appContext.packageName) { appContext.getString(R.string.import_host_forbidden) }
        ImportHelper.importInstalledApp(appContext, packageName)
            ?: throw IOException(appContext.getString(R.string.import_missing_result))
    }

    /**
     * This overload checks that the path is a regular file and then passes a file URI, so it does
     * not go through requireDocument.
     */
    fun importMicrog(component: MicrogComponent, source: File): InstallResult = ContainerApiRuntime.mutate {
        if (!source.isFile) throw IOException(appContext.getString(R.string.import_apk_unreadable, source.name))
        MicroGInstaller.importSlot(appContext, Uri.fromFile(source), component.slot)
    }

    fun importMicrog(component: MicrogComponent, source: Uri): InstallResult = ContainerApiRuntime.mutate {
        requireDocument(source)
        MicroGInstaller.importSlot(appContext, source, component.slot)
    }

    fun isMicrogEnabled(): Boolean {
        ContainerApiRuntime.requireHost()
        return GmsSupport.isGmsEnabled()
    }

    fun setMicrogEnabled(enabled: Boolean) = ContainerApiRuntime.mutate {
        if (enabled) enableMicrog() else disableMicrog()
    }

    private fun enableMicrog() {
        val missing = MicroGInstaller.missingSummary(appContext)
        if (missing.isNotEmpty()) throw IOException(appContext.getString(R.string.microg_missing_components, missing))
        val core = VirtualCore.get()
        val users = VUserManager.get().getUsers(true)
            ?: throw IOException(appContext.getString(R.string.container_users_read_failed))
        // Each user from getUsers(true) gets every expected package. The first failure throws with
        // the setting unchanged, and packages already installed for earlier users stay in place.
        users.forEach { user ->
            MicroGInstaller.EXPECTED_PACKAGE.forEach { packageName ->
                val installed = core.isAppInstalledAsUser(user.id, packageName)
                // A false return from installPackageAsUser counts as failure only if a second
                // check still finds the package missing for that user.
                if (!installed && !core.installPackageAsUser(user.id, packageName) && !core.isAppInstalledAsUser(user.id, packageName)) {
                    throw IOException(appContext.getString(R.string.microg_user_install_failed, user.id, packageName))
                }
            }
        }
        writeMicrogSetting(true)
    }

    private fun disableMicrog() {
        // The setting is cleared before uninstalling, so it stays off even if an uninstall fails.
        // Every package is attempted, and those still installed are named together in one error.
        writeMicrogSetting(false)
        val core = VirtualCore.get()
        val failed = MicroGInstaller.EXPECTED_PACKAGE.filter { packageName ->
            core.isAppInstalled(packageName) && !core.uninstallPackage(packageName) && core.isAppInstalled(packageName)
        }
        if (failed.isNotEmpty()) throw IOException(appContext.getString(R.string.microg_uninstall_failed, failed.joinToString()))
    }

    @Throws(IOException::class)
    private fun writeMicrogSetting(enabled: Boolean) {
        GmsSupport.setGmsEnabled(enabled)
        // Reading the value back catches a write that did not persist, so the caller gets an
        // IOException instead of a silent mismatch.
        if (GmsSupport.isGmsEnabled() != enabled) {
            throw IOException(appContext.getString(R.string.microg_setting_save_failed))
        }
    }

    private fun requireDocument(uri: Uri) {
        require(uri.scheme == ContentResolver.SCHEME_CONTENT) { appContext.getString(R.string.import_content_uri_required) }
    }

    /**
     * importSlot receives this slot number, 0 to 2, for the chosen component.
     */
    enum class MicrogComponent(internal val slot: Int) {
        GMS_CORE(0), VENDING_CORE(1), GSF_CORE(2)
    }
}
