/*
 * Calls the xposed part of ContainerManager directly and checks each returned Result: the values
 * after a module import, scope and enable, and the ContainerError code carried by each failure. id
 * is the xposed id of the fixture module for user 0, built by ContainerIds.xposed, and serves
 * every per-module call.
 */
package com.cw.vir

import android.net.Uri
import com.elrozo.virtual.R as EngineR
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ContainerManager.xposed: real results, or a ContainerException with its code. */
@RunWith(RobolectricTestRunner::class)
class XposedApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val xposed = ContainerManager(app).xposed
    private val id = ContainerIds.xposed(XPOSED_MODULE, 0)

    /**
     * Casts the failure to ContainerException and reads its code; a successful result makes the
     * cast throw, which fails the test.
     */
    private fun <T> code(result: Result<T>) = (result.exceptionOrNull() as ContainerException).code

    @Test
    fun importedModuleAnswersThroughTheApi() = runBlocking {
        startXposedTarget()
        val imported = xposed.importModule(xposedFixture("xposed-module")).getOrThrow().single()
        assertEquals(id to "X Module", imported.id to imported.app.name)
        xposed.setScope(id, XPOSED_TARGET).getOrThrow()
        xposed.setModuleEnabled(id, true).getOrThrow()
        // The listed instance reflects both earlier calls: enabled and scoped to the target
        // package.
        assertEquals(listOf(true to setOf(XPOSED_TARGET)), xposed.listModuleInstances().getOrThrow().map { it.enabled to it.scope })
        assertEquals(true, xposed.isModuleEnabled(id).getOrThrow())
        assertEquals("1.0", xposed.getVersion(id).getOrThrow().versionName)
    }

    @Test
    fun failuresCarryTheirCode() = runBlocking {
        // An archive holding only an empty classes.dex entry is refused by importModule with
        // INSTALL_FAILED and the engine's no-legacy-entry message.
        val notAModule = File(app.cacheDir, "plain.apk").apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("classes.dex")); it.closeEntry() }
        }
        val refused = xposed.importModule(notAModule)
        assertEquals(ContainerError.INSTALL_FAILED, code(refused))
        assertEquals(app.getString(EngineR.string.xposed_no_legacy_entry), refused.exceptionOrNull()!!.message)
        // The file Uri of the same archive is refused with INVALID_ARGUMENT rather than
        // INSTALL_FAILED.
        assertEquals(ContainerError.INVALID_ARGUMENT, code(xposed.importModule(Uri.fromFile(notAModule))))
        // An id in the app:package:0 form gives INVALID_ARGUMENT, while the well-formed xposed id
        // of a module not yet imported gives NOT_FOUND.
        assertEquals(ContainerError.INVALID_ARGUMENT, code(xposed.launchModule("app:$XPOSED_MODULE:0")))
        assertEquals(ContainerError.NOT_FOUND, code(xposed.launchModule(id)))

        xposed.importModule(xposedFixture("xposed-module")).getOrThrow()
        // A module with no scope can't be enabled; a scope must name installed apps other than the host.
        assertEquals(ContainerError.INVALID_ARGUMENT, code(xposed.setModuleEnabled(id, true)))
        assertEquals(ContainerError.NOT_FOUND, code(xposed.setScope(id, "org.example.missing")))
        assertEquals(ContainerError.INVALID_ARGUMENT, code(xposed.setScope(id, app.packageName)))
    }
}
