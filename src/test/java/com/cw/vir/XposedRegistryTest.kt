/*
 * Exercises XposedModules directly: importApk refusals and updates, what configure and remove
 * return, reading modules.json and migrateApps. zip builds minimal archives in memory so each
 * refusal is caused by one missing or wrong part, and the fixtures provide a real module and a
 * differently signed one. configure returns the old and new targets together with the module when
 * something changes, and an empty set when a call repeats the current state. The migration test
 * writes a modules.json by hand into the module directory and checks which registrations install
 * and which fail.
 */
package com.cw.vir

import com.elrozo.virtual.R as EngineR
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.xposed.XposedModules
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The registry's rules: import refusals and updates, configure's targets, modules.json and migrateApps. */
@RunWith(RobolectricTestRunner::class)
class XposedRegistryTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes one entry per pair with the text's bytes as content; use closes the stream so the
     * archive is complete before toByteArray reads it.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry()
            }
        }
    }.toByteArray()

    @Test
    fun importRefusesArchivesThatAreNoLegacyModule() {
        // Each archive lacks one thing a legacy module needs, mapped to the message importApk must
        // give: no xposed_init, only the java_init.list entry, no classes.dex, or an xposed_init
        // holding just a comment, blank lines and spaces, so no class name.
        val cases = mapOf(
            zip("classes.dex" to "dex") to EngineR.string.xposed_no_legacy_entry,
            zip("META-INF/xposed/java_init.list" to "a.B", "classes.dex" to "dex") to EngineR.string.xposed_modern_entry_only,
            zip("assets/xposed_init" to "a.B") to EngineR.string.xposed_dex_missing,
            zip("assets/xposed_init" to "# none\r\n\r\n  \n", "classes.dex" to "dex") to EngineR.string.xposed_entry_class_missing,
        )
        for ((apk, message) in cases) {
            // Each refusal must be an IOException whose message equals the matching engine string.
            val error = assertThrows(IOException::class.java) { XposedModules.importApk(apk.inputStream()) }
            assertEquals(app.getString(message), error.message)
        }
        // Nothing is registered and no temporary file is left behind.
        assertTrue(XposedModules.list().isEmpty())
        // The module directory is empty, so a refused import leaves neither a copied APK nor a
        // modules.json.
        assertEquals(emptyList<String>(), xposedModuleDirectory().list()!!.toList())
    }

    @Test
    fun updateNeedsTheSameSignerAndKeepsEnabledAndScope() {
        startXposedTarget()
        XposedModules.importApk(xposedFixture("xposed-module").inputStream())
        // Enabling with the target in scope returns both the target and the module itself.
        assertEquals(setOf(XPOSED_TARGET, XPOSED_MODULE), XposedModules.configure(XPOSED_MODULE, true, setOf(XPOSED_TARGET)))
        // Importing the same fixture again is an update and keeps the enabled flag and scope set
        // just before.
        val updated = XposedModules.importApk(xposedFixture("xposed-module").inputStream())
        assertTrue(updated.enabled)
        assertEquals(setOf(XPOSED_TARGET), updated.scope)
        // The previous APK is gone; the one stored is read-only.
        val stored = xposedModuleDirectory().listFiles()!!.filter { it.name.endsWith(".apk") }
        assertEquals(1, stored.size)
        // Files.getPosixFilePermissions needs a file system with POSIX attributes, so this check
        // runs only where those exist.
        assertFalse(PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(stored[0].toPath()))
        val error = assertThrows(IOException::class.java) {
            XposedModules.importApk(xposedFixture("xposed-module-other").inputStream())
        }
        // The differently signed fixture is refused with the signer-mismatch message, and the
        // earlier stored APK is still the only one.
        assertEquals(app.getString(EngineR.string.xposed_update_signer_mismatch), error.message)
        assertEquals(listOf(stored[0].name), xposedModuleDirectory().list()!!.filter { it.endsWith(".apk") })
    }

    @Test
    fun configureAndRemoveReturnTheOldAndNewTargets() {
        XposedModules.importApk(xposedFixture("xposed-module").inputStream())
        // Trace: enabling with a.a returns a.a and the module; switching to b.b returns the old
        // a.a, the new b.b and the module; repeating that changes nothing and returns an empty
        // set; disabling returns b.b and the module.
        assertEquals(setOf("a.a", XPOSED_MODULE), XposedModules.configure(XPOSED_MODULE, true, setOf("a.a")))
        assertEquals(setOf("a.a", XPOSED_MODULE, "b.b"), XposedModules.configure(XPOSED_MODULE, true, setOf("b.b")))
        assertEquals(emptySet<String>(), XposedModules.configure(XPOSED_MODULE, true, setOf("b.b")))
        assertEquals(setOf("b.b", XPOSED_MODULE), XposedModules.configure(XPOSED_MODULE, false, setOf("b.b")))
        // configure on a package that was never imported throws IOException.
        assertThrows(IOException::class.java) { XposedModules.configure("no.such", true, setOf("a.a")) }
        // The module is already disabled here, and remove returns an empty set.
        assertEquals(emptySet<String>(), XposedModules.remove(XPOSED_MODULE))
        assertTrue(XposedModules.list().isEmpty())
    }

    @Test
    fun migrateAppsInstallsRegistrationsFromAnOlderList() {
        startXposedTarget()
        val directory = xposedModuleDirectory().apply { mkdirs() }
        // The APK is copied under the stored name the first entry refers to, while the second
        // entry names a file that does not exist.
        val stored = "00000000-0000-0000-0000-000000000001.apk"
        xposedFixture("xposed-module").copyTo(File(directory, stored))
        // Each record lists the target twice in its scope and has fixed version and signers
        // fields.
        fun entry(pkg: String, label: String, apk: String) =
            """{"package":"$pkg","label":"$label","version":"1","enabled":true,"scope":["$XPOSED_TARGET","$XPOSED_TARGET"],"apk":"$apk","signers":"s"}"""
        val missing = entry("org.example.gone", "Gone", "00000000-0000-0000-0000-000000000002.apk")
        File(directory, "modules.json").writeText("[${entry(XPOSED_MODULE, "X", stored)},$missing]")
        // Reading the hand-written list collapses the repeated target into a single scope entry.
        assertEquals(setOf(XPOSED_TARGET), XposedModules.list()[0].scope)

        // migrateApps returns one message per registration it could not install; the missing APK
        // is the only failure, and its message starts with the migration-failed text for the label
        // Gone.
        val failures = XposedModules.migrateApps()
        assertEquals(1, failures.size)
        assertTrue(failures[0], failures[0].startsWith(app.getString(EngineR.string.xposed_migration_failed, "Gone", "")))
        assertTrue(VirtualCore.get().isAppInstalled(XPOSED_MODULE))
        // After the migration the target that startXposedTarget started is no longer running.
        assertFalse(VirtualCore.get().isAppRunning(XPOSED_TARGET, 0))
        // The installed module is marked: a second run installs only what still fails.
        startXposedTarget()
        // The second run still reports the missing module, but the target keeps running, so the
        // already installed module is not installed again.
        assertEquals(1, XposedModules.migrateApps().size)
        assertTrue(VirtualCore.get().isAppRunning(XPOSED_TARGET, 0))
        // Both registrations stay listed in file order, including the one whose APK is missing.
        assertEquals(listOf(XPOSED_MODULE, "org.example.gone"), XposedModules.list().map { it.packageName })

        // A stored name that could leave the module directory makes the list unreadable.
        File(directory, "modules.json").writeText("[${entry(XPOSED_MODULE, "X", "../../x.apk")}]")
        // The refusal shows as a JSONException thrown by list.
        assertThrows(JSONException::class.java) { XposedModules.list() }
    }
}
