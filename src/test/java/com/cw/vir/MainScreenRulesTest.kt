/*
 * Calls ContainerManager directly, without the screen, to check the rules its operations keep.
 * Instance ids round-trip through parse and format and malformed forms are refused; ZIP imports
 * join each split to the base in its folder and skip entries that climb out of it. The data walk
 * measures and clears instance folders while leaving external_obb and link targets alone and
 * refusing linked user folders. Each app call is also run against a bad id, an unknown package and
 * a failed engine to check the error code it returns.
 */
package com.cw.vir

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.os.VEnvironment
import com.elrozo.virtual.os.VUserManager
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the main-screen operations rest on: ids, archive grouping, the data walk, batch results and error codes. */
class MainScreenRulesTest : MainScreenTest() {
    /**
     * Lazy, so the manager is built only when a test first uses it.
     */
    private val container by lazy { ContainerManager(app) }
    private val core get() = VirtualCore.get()
    private val sample = "org.example.sample"

    /**
     * The cast makes a test fail whenever a call succeeds or fails with another exception type.
     */
    private fun code(result: Result<*>) = (result.exceptionOrNull() as ContainerException).code
    private fun file(dir: File, name: String, size: Int) = File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    @Test
    fun idsAreCanonical() {
        // Ids take the form app:package:user; parsing one made by ContainerIds.app gives back the
        // same package and user.
        assertEquals(ContainerInstanceId("a.b_c", 10), ContainerIds.parseApp(ContainerIds.app("a.b_c", 10)))
        // Refused in turn: a leading zero, another prefix, an empty name part, a negative user, an
        // extra part, a slash and a missing user.
        listOf("app:a.b:007", "xposed:a.b:1", "app:a..b:1", "app:a.b:-1", "app:a.b:1:2", "app:a/b:1", "app:a.b").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { ContainerIds.parseApp(it) }
        }
    }

    @Test
    fun archiveSplitsJoinTheNearestBaseAndUnsafeEntriesStayOut() {
        val zip = File(app.cacheDir, "set.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            listOf("a/base.apk" to "main-second", "b/base.apk" to "sample", "b/config.apk" to "main-split", "../escape.apk" to "sample")
                .forEach { (name, apk) -> out.putNextEntry(ZipEntry(name)); fixture(apk).inputStream().use { it.copyTo(out) } }
        }
        // Each split joins the base in its own folder: config.apk goes to b/base.apk, while
        // a/base.apk stays without splits.
        val result = runBlocking { container.importPackage(zip) }.getOrThrow()
        // The escaping entry is neither installed nor counted as failed, and nothing is written
        // outside the cache folder.
        assertEquals(2 to 0, result.installedCount to result.failedCount)
        assertEquals(1, core.getInstalledAppInfo(sample, 0).splitCodePaths.size)
        assertNull(core.getInstalledAppInfo("org.example.second", 0).splitCodePaths)
        assertFalse(File(app.cacheDir, "escape.apk").exists())
    }

    @Test
    fun dataWalkCountsRealFilesAndClearingReportsEachInstance() {
        installed("sample")
        VUserManager.get().createUser("one", 0)
        core.installPackageAsUser(1, sample)
        val data = VEnvironment.getDataUserPackageDirectory(0, sample)
        val storage = VEnvironment.getInternalVirtualStorageDir(0, sample)
        file(data, "db", 100)
        // Inside the data folder a nested external_obb still counts.
        file(data, "nested/external_obb/x", 10)
        file(storage, "external_obb/main.obb", 500)
        file(storage, "note", 1)
        // 100 + 10 from data and 1 from storage give 111; storage's own external_obb, 500 bytes,
        // is left out.
        assertEquals(111L, runBlocking { container.app.getUserDataSize("app:$sample:0") }.getOrThrow().bytes)
        // A link is removed as a link: what it points to stays.
        val outside = file(app.cacheDir, "outside", 1000)
        val link = File(data, "link").toPath()
        Files.createSymbolicLink(link, outside.toPath())

        // User 1's folder is reached through a link: its clearing is refused, user 0's still done.
        File(VEnvironment.getUserSystemDirectory(), "1").deleteRecursively()
        // User 1's system folder is swapped for a link to another folder.
        Files.createSymbolicLink(File(VEnvironment.getUserSystemDirectory(), "1").toPath(), File(app.cacheDir, "elsewhere").apply { mkdirs() }.toPath())
        val result = runBlocking { container.app.clearAllUserData() }.getOrThrow()
        assertEquals(listOf("app:$sample:0"), result.succeeded)
        // Each instance is reported separately, so one refusal does not stop the others.
        assertEquals(mapOf("app:$sample:1" to "Refused to use the linked folder 1."), result.failures)
        assertFalse(data.exists() || Files.isSymbolicLink(link))
        // The link's target and storage's external_obb survive; other storage files are deleted.
        assertTrue(outside.isFile && File(storage, "external_obb/main.obb").isFile && !File(storage, "note").exists())
    }

    @Test
    fun everyAppCallGivesItsResultOrTheRightError() {
        installed("sample")
        defineLocationPermissions()
        val id = "app:$sample:0"
        val apps = container.app
        runBlocking {
            assertEquals(listOf(id), apps.listInstances().getOrThrow().map { it.id })
            assertEquals(AppVersion("1.3", 3), apps.getVersion(id).getOrThrow())
            assertEquals("Sample" to sample, apps.getAppName(id).getOrThrow() to apps.getPackageName(id).getOrThrow())
            // Without the host holding them, both location permissions are listed as not granted.
            assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), apps.listNotGrantedPermissions(id).getOrThrow())
            assertEquals(ContainerError.ACCESS_DENIED, code(apps.grantPermission(id, ACCESS_FINE_LOCATION)))
            // A permission that is not among the package's location permissions is an invalid
            // argument.
            assertEquals(ContainerError.INVALID_ARGUMENT, code(apps.grantPermission(id, "android.permission.CAMERA")))
            assertEquals(ContainerError.NOT_FOUND, code(container.importInstalledApp("org.example.absent")))
            // Importing the host app itself is refused as an invalid argument.
            assertEquals(ContainerError.INVALID_ARGUMENT, code(container.importInstalledApp(app.packageName)))
            // A file in the package folder's place makes the engine fail the install.
            VEnvironment.getDataAppPackageDirectory("org.example.second").writeText("")
            assertEquals(ContainerError.INSTALL_FAILED, code(container.importPackage(fixture("main-second"))))
        }
        // Every call that takes an instance id, so a new one must be added here to be checked.
        val calls = listOf<suspend ContainerApps.(String) -> Result<*>>(
            { getIcon(it) }, { getInstanceCount(it) }, { getUserDataSize(it) }, { getPackageName(it) }, { getVersion(it) },
            { getAppName(it) }, { addInstance(it) }, { launch(it) }, { launch(it) {} }, { removeInstance(it) },
            { clearUserData(it) }, { removeApp(it) }, { grantPermission(it, ACCESS_FINE_LOCATION) }, { grantAllPermissions(it) },
            { revokeAllPermissions(it) }, { listPermissions(it) }, { listGrantedPermissions(it) }, { listNotGrantedPermissions(it) },
        )
        // Collapses all results to a set, so the assertions below prove each call gives the same
        // code.
        fun codes(id: String) = calls.map { runBlocking { code(apps.it(id)) } }.toSet()
        // A missing user part is an invalid argument before any lookup.
        assertEquals(setOf(ContainerError.INVALID_ARGUMENT), codes("app:$sample"))
        assertEquals(setOf(ContainerError.NOT_FOUND), codes("app:org.example.absent:0"))
        ContainerApp.startupError = IllegalStateException("down")
        // With the engine failing, even calls without an id report ENGINE_UNAVAILABLE.
        assertEquals(setOf(ContainerError.ENGINE_UNAVAILABLE), codes(id) + runBlocking { setOf(code(apps.listInstances()), code(apps.clearAllUserData())) })
    }
}
