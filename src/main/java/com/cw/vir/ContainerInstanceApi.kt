/*
 * Manages apps cloned into a virtual container, each instance keyed by package name and virtual
 * user id: listing instances, reading labels, icons, versions and disk usage, and adding, clearing
 * or removing instances. Most per-instance calls first pass through installedCore, which validates
 * the id and confirms the install before any lookup. Clearing and removal stop the instance by
 * polling until it exits, then delete the directories listed by dataRoots. File walks use lstat
 * and require every parent path to be canonical, so a symbolic link in a parent raises IOException
 * instead of being followed. Batch operations record per-item successes and failure messages
 * rather than stopping at the first error.
 */
package com.cw.vir

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.util.Log

import com.elrozo.virtual.GmsSupport
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.ipc.VPackageManager
import com.elrozo.virtual.os.VEnvironment
import com.elrozo.virtual.os.VUserManager

import java.io.File
import java.io.IOException

class ContainerInstanceApi(context: Context) {
    /**
     * Falls back to the given context when applicationContext is null, so string and package
     * manager lookups still work.
     */
    private val appContext = context.applicationContext ?: context

    /**
     * Expands each installed package into one id per user holding it, packages sorted by name and
     * user ids ascending; a package installed for users 0 and 2 yields two ids.
     */
    fun listInstances(): List<ContainerInstanceId> {
        ContainerApiRuntime.requireHost()
        val core = VirtualCore.get()
        return packageNames(core).flatMap { packageName ->
            core.getPackageInstalledUsers(packageName).sorted().map { userId ->
                ContainerInstanceId(packageName, userId)
            }
        }
    }

    /**
     * The icon id belongs to the virtual package, so it is resolved through that package's
     * Resources; an icon id of 0 or a NotFoundException falls back to the host's default activity
     * icon.
     */
    fun getIcon(id: ContainerInstanceId): Drawable {
        val appInfo = applicationInfo(id)
        if (appInfo.icon != 0) {
            try {
                return VirtualCore.get().getResources(id.packageName).getDrawable(appInfo.icon, null)
            } catch (_: Resources.NotFoundException) {
            }
        }
        return appContext.packageManager.defaultActivityIcon
    }

    /**
     * Counts every user holding the package, not just this id; once installedCore passes, the
     * result is at least one.
     */
    fun getInstanceCount(id: ContainerInstanceId): Int =
        installedCore(id).getPackageInstalledUsers(id.packageName).size

    /**
     * The imported OBB child of the files/virtual root is excluded, so copied-in OBB files are not
     * counted as user data.
     */
    fun getUserDataBytes(id: ContainerInstanceId): Long {
        installedCore(id)
        return dataRoots(id).sumOf { dataSize(it.directory, it.importedObb) }
    }

    /**
     * Returns the name only after installedCore confirms the instance, so malformed or missing ids
     * throw.
     */
    fun getPackageName(id: ContainerInstanceId): String {
        installedCore(id)
        return id.packageName
    }

    fun getVersionName(id: ContainerInstanceId): String? = packageInfo(id).versionName

    /**
     * longVersionCode exists from API 28; earlier releases only have the int versionCode, widened
     * here.
     */
    fun getVersionCode(id: ContainerInstanceId): Long {
        val info = packageInfo(id)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * Label order: nonLocalizedLabel, then labelRes from the package's own Resources, then the
     * package name when neither yields text.
     */
    fun getAppName(id: ContainerInstanceId): String {
        val appInfo = applicationInfo(id)
        appInfo.nonLocalizedLabel?.let { return it.toString() }
        if (appInfo.labelRes != 0) {
            try {
                return VirtualCore.get().getResources(id.packageName).getText(appInfo.labelRes).toString()
            } catch (_: Resources.NotFoundException) {
            }
        }
        return id.packageName
    }

    fun addInstance(id: ContainerInstanceId): ContainerInstanceId = ContainerApiRuntime.mutate {
        val core = installedCore(id)
        val packageName = id.packageName
        val existingUserIds = core.getPackageInstalledUsers(packageName).sorted()
        val userManager = VUserManager.get()
        val users = userManager.getUsers(true) ?: error(appContext.getString(R.string.container_virtual_users_read_failed))

        // Reuse the lowest existing virtual user that lacks this package, otherwise create a new one.
        val userId = users.asSequence().map { it.id }
            .filterNot(existingUserIds::contains).minOrNull()
            ?: userManager.createUser(
                appContext.getString(R.string.virtual_user_name),
                2
            )?.id ?: error(appContext.getString(R.string.container_virtual_user_create_failed))

        if (!core.installPackageAsUser(userId, packageName)) {
            error(appContext.getString(R.string.container_clone_failed, packageName))
        }
        // Receives the user ids that held the package before this install, and runs only after the
        // install succeeded.
        ImportHelper.copyObbToInstance(packageName, existingUserIds.toIntArray(), userId)
        // Failures here are only logged, so a missing microG component never undoes the clone that
        // already succeeded.
        if (GmsSupport.isGmsEnabled()) {
            microgPackages.forEach { microgPackage ->
                try {
                    if (core.isAppInstalled(microgPackage) && !core.isAppInstalledAsUser(userId, microgPackage)) {
                        // check turns a false install result into an IllegalStateException, which
                        // the catch below logs.
                        check(core.installPackageAsUser(userId, microgPackage))
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Could not provision a microG component for the new user: $microgPackage", e)
                }
            }
        }
        ContainerInstanceId(packageName, userId)
    }

    /**
     * Runs through batch, so one failing package does not stop removal of the rest.
     */
    fun removeAllApps(): ContainerBatchResult<String> = ContainerApiRuntime.mutate {
        val core = VirtualCore.get()
        batch(packageNames(core)) { packageName -> removePackage(core, packageName) }
    }

    fun clearAllUserData(): ContainerBatchResult<ContainerInstanceId> = ContainerApiRuntime.mutate {
        val core = VirtualCore.get()
        // Clears every instance with imported OBB kept; failures are collected per id as in
        // removeAllApps.
        batch(listInstances()) { id -> clearInstanceData(core, id) }
    }

    fun removeInstance(id: ContainerInstanceId) = ContainerApiRuntime.mutate {
        val core = installedCore(id)
        val packageName = id.packageName
        // The last remaining user means the whole package goes; otherwise only this user's copy is
        // stopped, its data deleted including OBB, and uninstalled.
        if (core.getPackageInstalledUsers(packageName).size == 1) {
            removePackage(core, packageName)
        } else {
            stopInstance(core, id)
            removeStoredData(id, keepImportedObb = false)
            // Success needs both a true result and the package actually gone for that user.
            if (!core.uninstallPackageAsUser(packageName, id.userId) ||
                core.isAppInstalledAsUser(id.userId, packageName)
            ) {
                error(appContext.getString(R.string.container_instance_remove_failed, id))
            }
            disableMicrogForRemovedComponent(packageName)
        }
    }

    fun clearUserData(id: ContainerInstanceId) = ContainerApiRuntime.mutate {
        clearInstanceData(installedCore(id), id)
    }

    fun removeApp(id: ContainerInstanceId) = ContainerApiRuntime.mutate {
        removePackage(installedCore(id), id.packageName)
    }

    /**
     * Flags 0; a null result from the virtual package manager becomes an error carrying the id.
     */
    private fun packageInfo(id: ContainerInstanceId): PackageInfo {
        installedCore(id)
        return VPackageManager.get().getPackageInfo(id.packageName, 0, id.userId)
            ?: error(appContext.getString(R.string.container_app_info_failed, id))
    }

    private fun applicationInfo(id: ContainerInstanceId): ApplicationInfo {
        installedCore(id)
        return VPackageManager.get().getApplicationInfo(id.packageName, 0, id.userId)
            ?: error(appContext.getString(R.string.container_app_info_failed, id))
    }

    /**
     * Rejects negative user ids and names failing the pattern with IllegalArgumentException, then
     * missing installs with NoSuchElementException.
     */
    private fun installedCore(id: ContainerInstanceId): VirtualCore {
        ContainerApiRuntime.requireHost()
        if (id.userId < 0 || !packageNamePattern.matches(id.packageName)) {
            throw IllegalArgumentException(appContext.getString(R.string.container_instance_id_invalid, id))
        }
        val core = VirtualCore.get()
        if (!core.isAppInstalledAsUser(id.userId, id.packageName)) {
            throw NoSuchElementException(appContext.getString(R.string.container_instance_not_found, id))
        }
        return core
    }

    private fun packageNames(core: VirtualCore): List<String> =
        core.getInstalledApps(0).map { it.packageName }.sorted()

    private fun removePackage(core: VirtualCore, packageName: String) {
        val installedUserIds = core.getPackageInstalledUsers(packageName).toSet()
        // Covers every known user plus any user holding the package, so directories left under
        // users without the install are deleted too; only users holding it are stopped.
        val knownUserIds = (VUserManager.get().getUsers(false)
            ?: error(appContext.getString(R.string.container_virtual_users_read_failed))).map { it.id }.toSet()
        (knownUserIds + installedUserIds).sorted().forEach { userId ->
            val id = ContainerInstanceId(packageName, userId)
            if (userId in installedUserIds) {
                stopInstance(core, id)
            }
            removeStoredData(id, keepImportedObb = false)
        }
        // Uninstall counts as failed if the call returns false or the package is still reported
        // installed afterwards.
        if (!core.uninstallPackage(packageName) || core.isAppInstalled(packageName)) {
            error(appContext.getString(R.string.container_app_remove_failed, packageName))
        }
        disableMicrogForRemovedComponent(packageName)
    }

    private fun clearInstanceData(core: VirtualCore, id: ContainerInstanceId) {
        stopInstance(core, id)
        removeStoredData(id, keepImportedObb = true)
    }

    /**
     * Kills, then polls every 50 ms for up to 3 seconds and throws if the instance is still
     * running at the deadline.
     */
    private fun stopInstance(core: VirtualCore, id: ContainerInstanceId) {
        core.killApp(id.packageName, id.userId)
        val deadline = SystemClock.elapsedRealtime() + 3_000L
        while (core.isAppRunning(id.packageName, id.userId)) {
            if (SystemClock.elapsedRealtime() >= deadline) {
                error(appContext.getString(R.string.container_instance_still_running, id))
            }
            Thread.sleep(50)
        }
    }

    private fun disableMicrogForRemovedComponent(packageName: String) {
        // Removing any microG component turns GMS support off.
        if (packageName in microgPackages && GmsSupport.isGmsEnabled()) {
            GmsSupport.setGmsEnabled(false)
        }
    }

    /**
     * Failures keep input order in the LinkedHashMap and fall back to the exception's class name
     * when it has no message.
     */
    private fun <T> batch(items: List<T>, operation: (T) -> Unit): ContainerBatchResult<T> {
        val succeeded = ArrayList<T>()
        val failed = LinkedHashMap<T, String>()
        for (item in items) {
            try {
                operation(item)
                succeeded += item
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw e
            } catch (e: Exception) {
                failed[item] = e.message ?: e.javaClass.simpleName
            }
        }
        return ContainerBatchResult(succeeded, failed)
    }

    /**
     * importedObb names a child of directory that can be skipped when sizing or clearing.
     */
    private data class DataRoot(val directory: File, val importedObb: String? = null)

    /**
     * Example: user 3 and package com.a give <dataDir>/virtual/data/user/3/com.a and
     * <dataDir>/files/virtual/3/com.a, plus two trees under the external files parent when it has
     * the standard layout.
     */
    private fun dataRoots(id: ContainerInstanceId): List<DataRoot> {
        /**
         * Repeated here because removePackage reaches this with user ids installedCore never
         * checked; the pattern lets the name act as one path component.
         */
        if (id.userId < 0 || !packageNamePattern.matches(id.packageName)) {
            throw IllegalArgumentException(appContext.getString(R.string.container_instance_id_invalid, id))
        }
        val userId = id.userId.toString()
        val packageName = id.packageName
        val appDataDir = File(appContext.applicationInfo.dataDir).canonicalFile
        val primaryAnchor = appDataDir.inside("virtual", "data", "user")
        /**
         * Fails when the virtual environment's user directory is not at the expected anchor, so no
         * deletion runs against an unexpected layout.
         */
        check(VEnvironment.getUserSystemDirectory().canonicalFile == primaryAnchor) {
            appContext.getString(R.string.container_path_check_failed)
        }
        val roots = mutableListOf(
            DataRoot(primaryAnchor.inside(userId, packageName)),
            DataRoot(appDataDir.inside("files", "virtual", userId, packageName), "external_obb")
        )
        val externalFilesDirectory = appContext.getExternalFilesDir(null)
        val externalTreeRoot = externalFilesDirectory?.parentFile
        /**
         * External roots are added only when the external files directory is named files and sits
         * in a folder named after the host package.
         */
        val hasStandardExternalLayout = externalTreeRoot?.name == appContext.packageName &&
            externalFilesDirectory?.name == "files"
        if (hasStandardExternalLayout) {
            // Non-null here, since the layout check compared its name.
            val anchor = externalTreeRoot!!.canonicalFile
            roots += DataRoot(anchor.inside("virtual", userId, packageName))
            roots += DataRoot(anchor.inside("files", "virtual", userId, packageName))
        }
        /**
         * Drops duplicate directories so no tree is measured or deleted twice.
         */
        return roots.distinctBy { it.directory }
    }

    private fun File.inside(vararg relativeParts: String): File {
        var current = this
        // Joins one component at a time, then checks only the final parent; canonical equality
        // there already rules out links anywhere in that parent path.
        relativeParts.forEach { part -> current = File(current, part) }
        verifyParent(current)
        return current
    }

    /**
     * A parent whose canonical form differs from its path contains a link or dot segment; the file
     * itself is left to lstat.
     */
    private fun verifyParent(file: File) {
        val parent = checkNotNull(file.parentFile)
        if (parent.canonicalFile != parent) {
            throw IOException(appContext.getString(R.string.container_path_link, parent.name))
        }
    }

    private fun stat(file: File): StructStat? {
        verifyParent(file)
        return try {
            // lstat reports a symbolic link as itself rather than its target.
            Os.lstat(file.path)
        } catch (e: ErrnoException) {
            // ENOENT means absent and returns null; any other errno becomes IOException.
            if (e.errno == OsConstants.ENOENT) null else throw IOException(e.message, e)
        }
    }

    private fun children(file: File): Array<File> {
        verifyParent(file)
        // The directory must itself be canonical before listing, so a linked directory is never
        // read through.
        if (file.canonicalFile != file) {
            throw IOException(appContext.getString(R.string.container_path_link_read_failed, file.name))
        }
        return file.listFiles() ?: throw IOException(appContext.getString(R.string.container_path_read_failed, file.name))
    }

    /**
     * Regular files count st_size, directories recurse, links and other types count 0;
     * excludedChild applies only at the top level because recursive calls pass none.
     */
    private fun dataSize(file: File, excludedChild: String? = null): Long {
        val status = stat(file) ?: return 0L
        return when {
            OsConstants.S_ISREG(status.st_mode) -> status.st_size
            OsConstants.S_ISDIR(status.st_mode) -> children(file).sumOf { child ->
                if (child.name == excludedChild) 0L else dataSize(child)
            }
            else -> 0L
        }
    }

    private fun removeStoredData(id: ContainerInstanceId, keepImportedObb: Boolean) {
        dataRoots(id).forEach { root ->
            removeTree(root.directory, root.importedObb.takeIf { keepImportedObb })
        }
    }

    /**
     * Deletes depth-first, children before their directory; a link is removed itself because lstat
     * never reports it as a directory.
     */
    private fun removeTree(file: File, excludedChild: String? = null) {
        val status = stat(file) ?: return
        if (OsConstants.S_ISDIR(status.st_mode)) {
            children(file).forEach { child ->
                if (child.name != excludedChild) removeTree(child)
            }
            // The directory is kept because the excluded child still lives in it.
            if (excludedChild != null) return
        }
        verifyParent(file)
        try {
            Os.remove(file.path)
        } catch (e: ErrnoException) {
            // ENOENT is ignored since the entry is already gone.
            if (e.errno != OsConstants.ENOENT) throw IOException(e.message, e)
        }
    }

    private companion object {
        const val TAG = "ContainerInstanceApi"
        /**
         * One or more segments of letters, digits or underscore joined by single dots: com.a
         * matches, a..b and ../x do not.
         */
        val packageNamePattern = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*")
    }
}
