/*
 * Tests the engine's helper code under Robolectric against the file-backed VirtualCore: native
 * library extraction at install, guest code path aliasing, runtime path resolution, the diagnostic
 * event file and daemon job scheduling. Most tests first install an APK fixture from the test
 * resources through VirtualCore, then check what the helpers do with the stored copy. Each test
 * gets a fresh temporary folder.
 */
package com.elrozo.virtual.helper

import android.app.Application
import android.app.Instrumentation
import android.app.job.JobScheduler
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.stub.DaemonJobService
import com.elrozo.virtual.diagnostics.DiagnosticSample
import com.elrozo.virtual.diagnostics.DiagnosticSample.Operation
import com.elrozo.virtual.helper.compat.NativeLibraryExtractor
import com.elrozo.virtual.helper.utils.GuestCodePaths
import com.elrozo.virtual.helper.utils.RuntimePaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drararen.blackbox.fake.delegate.BaseInstrumentationDelegate
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EngineHelpersTest {
    @get:Rule val temp = TemporaryFolder()
    private val core get() = VirtualCore.get()

    /**
     * Reads the POSIX mode bits rather than File.canWrite, which under root ignores the mode. Any
     * of the owner, group or others write permissions counts.
     */
    private fun writable(file: File) = Files.getPosixFilePermissions(file.toPath()).any { it.name.endsWith("_WRITE") }

    /**
     * The !! fails the test when the fixture is missing from the test resources. The package is
     * installed for user 0, and its stored paths are then read back from VirtualCore.
     */
    private fun install(name: String) =
        core.getInstalledAppInfo(core.installPackage(javaClass.getResource("/fixtures/$name.apk")!!.path, 0).packageName, 0)

    @Test
    fun installExtractsTheProcessAbiLibrariesReadOnly() {
        val lib = File(install("engine-native").libPath)
        assertEquals(listOf("libfoo.so"), lib.list()!!.toList())
        assertEquals("v7a-foo", File(lib, "libfoo.so").readText())
        assertFalse(writable(File(lib, "libfoo.so")))
    }

    @Test
    fun extractionKeepsFilledLibrariesAndRefillsEmptyOnes() {
        val apk = install("engine-native").apkPath
        val lib = temp.newFolder("lib")
        File(lib, "libfoo.so").writeText("mine")
        // A library that already has content is kept. The call returns 0 here and 1 below, where
        // the empty file is written again.
        assertEquals(0, NativeLibraryExtractor.ensureExtracted(lib, apk, null))
        assertEquals("mine", File(lib, "libfoo.so").readText())
        // Even a kept library ends up read-only.
        assertFalse(writable(File(lib, "libfoo.so")))
        val empty = temp.newFolder("empty")
        File(empty, "libfoo.so").createNewFile()
        // This form takes no single path but an array of APK paths.
        assertEquals(1, NativeLibraryExtractor.ensureExtracted(empty, null, arrayOf(apk)))
        assertEquals("v7a-foo", File(empty, "libfoo.so").readText())
        // An APK without libraries picks no ABI.
        assertEquals(0, NativeLibraryExtractor.ensureExtracted(temp.newFolder("none"), install("sample").apkPath, null))
    }

    @Test
    fun guestPathsAliasTheRealCodeDirectory() {
        val info = install("sample")
        GuestCodePaths.enable(info.packageName, info.apkPath)
        val root = GuestCodePaths.getRealRoot()
        assertEquals(RuntimePaths.resolve(info.apkPath), GuestCodePaths.getRealApkPath())
        val app = ApplicationInfo().apply {
            packageName = info.packageName; sourceDir = GuestCodePaths.getRealApkPath(); publicSourceDir = root
            splitSourceDirs = arrayOf("$root/split_0.apk", "$root-x/split.apk")
        }
        val splits = app.splitSourceDirs
        val other = ApplicationInfo().apply { packageName = "org.other"; sourceDir = "$root/base.apk" }
        val pkg = PackageInfo().apply { applicationInfo = app; activities = arrayOf(ActivityInfo().apply { applicationInfo = other }) }
        // adapt changes the PackageInfo in place and returns that same object.
        assertSame(pkg, GuestCodePaths.adapt(pkg))
        assertEquals(GuestCodePaths.getGuestApkPath(), app.sourceDir)
        assertEquals(root, app.publicSourceDir)
        assertEquals(listOf(GuestCodePaths.getGuestRoot() + "/split_0.apk", "$root-x/split.apk"), app.splitSourceDirs!!.toList())
        assertEquals("$root/split_0.apk", splits!![0])
        assertEquals("/data/user/0/${info.packageName}", app.dataDir)
        assertEquals("/data/user_de/0/${info.packageName}", app.deviceProtectedDataDir)
        assertEquals("$root/base.apk", other.sourceDir)
        assertTrue(GuestCodePaths.getGuestRoot().matches(Regex("/data/app/~~[A-Za-z0-9_-]{22}==/${info.packageName}-[A-Za-z0-9_-]{22}==")))
    }

    @Test
    fun runtimePathsFollowLinks() {
        val target = temp.newFile("real.apk")
        val link = Files.createSymbolicLink(File(temp.root, "link.apk").toPath(), target.toPath()).toFile()
        assertEquals(target.canonicalPath, RuntimePaths.resolve(link.path))
        // The array form resolves each element and passes null through.
        assertEquals(listOf(target.canonicalPath, null), RuntimePaths.resolve(arrayOf(link.path, null)).toList())
    }

    @Test
    fun diagnosticEventsKeepTheNewest48AndSkipUnknownCodes() {
        val dir = temp.root
        // 60 events cycle through every Operation, so 12 of them overflow the 48 kept.
        val events = (0 until 60).map { Operation.values()[it % Operation.values().size] }
        DiagnosticSample.write(dir, events)
        assertEquals(events.takeLast(48), DiagnosticSample.read(dir))
        // Three raw codes, one of which is not an Operation. Only the two known ones are read
        // back, in file order.
        DiagnosticSample.file(dir).writeBytes(byteArrayOf(2, 120, 0))
        assertEquals(listOf(Operation.PREFERENCES_PUT, Operation.PREFERENCES_OPEN), DiagnosticSample.read(dir))
        DiagnosticSample.file(dir).delete()
        // A missing file throws instead of reading as empty. The AssertionError is not caught, so
        // it fails the test if read returns.
        try { DiagnosticSample.read(dir); throw AssertionError() } catch (expected: FileNotFoundException) {}
    }

    @Test
    fun engineStartSchedulesTheDaemonJob() {
        val app = RuntimeEnvironment.getApplication()
        // The test starts nothing itself, so the job must already be pending from application
        // start. single() fails unless exactly one job is pending.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(1, job.id)
        assertEquals(DaemonJobService::class.java.name, job.service.className)
        assertTrue(job.isPeriodic)
        assertEquals(TimeUnit.MINUTES.toMillis(15), job.intervalMillis)
        // A run does its work at once and holds nothing after it.
        assertFalse(Robolectric.setupService(DaemonJobService::class.java).onStartJob(null))
        // Every delegate built on the base hands application creation to the wrapped one.
        val delegate = object : BaseInstrumentationDelegate(Instrumentation()) {}
        val created = delegate.newApplication(javaClass.classLoader, Application::class.java.name, app)
        // The Application comes back attached to the context that was passed in.
        assertSame(app, created.baseContext)
    }
}
