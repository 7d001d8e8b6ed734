package com.elrozo.virtual.client.xposed

import android.content.pm.ApplicationInfo
import com.cw.vir.XPOSED_MODULE
import com.cw.vir.XPOSED_TARGET
import com.cw.vir.xposedFixture
import com.cw.vir.startXposedTarget
import com.elrozo.virtual.client.VClientImpl
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.os.VEnvironment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.canyie.pine.xposed.PineXposed

/** GuestXposed.load as the engine runs it in a guest process the engine bound to a package. */
@RunWith(RobolectricTestRunner::class)
class GuestXposedTest {
    private val immutable = mutableListOf<File>()

    @After
    fun unbind() {
        VClientImpl.get().setCurrent(null, 0)
        immutable.forEach { chattr("-i", it) }
    }

    /**
     * Host fix: run as root, File.canWrite ignores the mode and finds the stored read-only APK
     * writable, which the app's own user on a device never does; the immutable flag makes root
     * see it read-only too.
     */
    private fun chattr(flag: String, file: File) =
        check(ProcessBuilder("chattr", flag, file.path).inheritIO().start().waitFor() == 0) { "chattr $flag" }

    private fun load(packageName: String): List<PineXposed.Module> {
        val before = PineXposed.getLoadedModules().size
        VClientImpl.get().setCurrent(packageName, 0)
        val info = VirtualCore.get().packageManager.getPackageArchiveInfo(xposedFixture("sample").path, 0)!!.applicationInfo!!
        GuestXposed.load(packageName, packageName, info, javaClass.classLoader)
        return PineXposed.getLoadedModules().drop(before)
    }

    private fun register(scope: Set<String>) {
        startXposedTarget()
        XposedModules.importApk(xposedFixture("xposed-module").inputStream())
        XposedModules.configure(XPOSED_MODULE, true, scope)
        val apk = XposedModules.apk(XposedModules.list()[0])
        if (apk.canWrite()) chattr("+i", apk).also { immutable += apk }
    }

    @Test
    fun loadsTheEnabledModuleIntoAScopedApp() {
        register(setOf(XPOSED_TARGET))
        val loaded = load(XPOSED_TARGET)
        assertEquals(listOf(XposedModules.apk(XposedModules.list()[0]).path), loaded.map { it.path })
        assertEquals(listOf("org.example.xmod.Entry"), loaded[0].entries)
        assertEquals(XPOSED_TARGET, PineXposed.getPackageLoads().last())
        // The loaded module may read its preferences in this process; another package may not.
        assertEquals(File(VEnvironment.getDataUserPackageDirectory(0, XPOSED_MODULE), "shared_prefs"),
            GuestXposed.getPreferencesDirectory(XPOSED_MODULE))
        assertNull(GuestXposed.getPreferencesDirectory("org.example.other"))
    }

    @Test
    fun loadsNothingOutOfScopeWhileOffOrFromAWritableApk() {
        register(setOf("org.example.other"))
        assertEquals(0, load(XPOSED_TARGET).size)
        XposedModules.configure(XPOSED_MODULE, true, setOf(XPOSED_TARGET))
        XposedModules.setLoadingEnabled(false)
        assertEquals(0, load(XPOSED_TARGET).size)
        XposedModules.setLoadingEnabled(true)
        immutable.forEach { chattr("-i", it) }
        XposedModules.apk(XposedModules.list()[0]).setWritable(true)
        assertEquals(0, load(XPOSED_TARGET).size)
    }
}
