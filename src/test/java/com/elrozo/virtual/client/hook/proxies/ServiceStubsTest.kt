/*
 * Calls the locale, role and wallpaper binder stubs directly by method name and checks they answer
 * in-process with fixed or empty values. A keystore interface is built over a plain Binder through
 * the mirror of IKeystoreService.Stub.asInterface. The second test maps ResultCompat.adapt over
 * methods chosen only for their return types: int, long, String[], Bundle, void and
 * ParceledListSlice.
 */
package com.elrozo.virtual.client.hook.proxies

import android.content.pm.IPackageManager
import android.content.pm.ParceledListSlice
import android.os.Binder
import android.os.Bundle
import android.os.LocaleList
import com.elrozo.virtual.client.hook.proxies.locale.LocaleManagerStub
import com.elrozo.virtual.client.hook.proxies.role.RoleManagerStub
import com.elrozo.virtual.client.hook.proxies.wallpaper.WallpaperManagerStub
import com.elrozo.virtual.helper.compat.ResultCompat
import mirror.android.system.keystore2.IKeystoreService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Service answers the engine's binder hooks give a guest, and the result adaptation they rest on. */
@RunWith(RobolectricTestRunner::class)
class ServiceStubsTest {

    @Test
    fun localeRoleAndWallpaperAnswerLocally() {
        val locale = LocaleManagerStub()
        // The guest's locale choice is not kept: the next get returns an empty list.
        locale.call("setApplicationLocales", "org.example.sample", LocaleList.forLanguageTags("fr"), 0)
        assertTrue((locale.call("getApplicationLocales", "org.example.sample", 0) as LocaleList).isEmpty)
        // System locales come from the host's default.
        assertEquals(LocaleList.getDefault(), locale.call("getSystemLocales"))

        val role = RoleManagerStub()
        assertEquals(false, role.call("isRoleHeld", "android.app.role.HOME", "org.example.sample"))
        val holders = role.call("getRoleHoldersAsUser", "android.app.role.HOME", 0) as MutableList<*>
        assertTrue(holders.isEmpty())
        // A new empty list on each call, so a caller changing one answer does not change the next.
        assertNotSame(holders, role.call("getRoleHoldersAsUser", "android.app.role.HOME", 0))

        val wallpaper = WallpaperManagerStub()
        assertEquals(true, wallpaper.call("isWallpaperSupported", "org.example.sample"))
        assertEquals(0, wallpaper.call("getWidthHint", 0))
        assertNull(wallpaper.call("getWallpaperInfo", 0))
        // No proxy of its own: the fallback answers the empty value of the real method's type.
        assertEquals(0f, wallpaper.call("getWallpaperDimAmount"))
        // The extra argument does not matter: the fallback answers false for a boolean return.
        assertEquals(false, wallpaper.call("isStaticWallpaper", 1))
        // A void method answers null.
        assertNull(wallpaper.call("settingsRestored"))

        val binder = Binder()
        val keystore = IKeystoreService.Stub.asInterface.call(binder)
        assertTrue(IKeystoreService.TYPE!!.isInstance(keystore))
        // The mirrored asInterface wraps the binder in an IKeystoreService whose asBinder is that
        // same binder.
        assertSame(binder, keystore.asBinder())
    }

    @Test
    fun resultsAreAdaptedToTheReturnType() {
        val length = String::class.java.getMethod("length")
        val nanos = System::class.java.getMethod("nanoTime")
        val split = String::class.java.getMethod("split", String::class.java)
        val copy = Bundle::class.java.getMethod("deepCopy")
        val clear = Bundle::class.java.getMethod("clear")
        val packages = IPackageManager::class.java.getMethod("getInstalledPackages", Long::class.java, Int::class.java)
        // With no method there is no return type, so the result passes through unchanged.
        assertEquals("x", ResultCompat.adapt(null, "x"))
        // A void return always gives null, whatever the result.
        assertNull(ResultCompat.adapt(clear, "x"))
        // A result of the right type passes through.
        assertEquals(5, ResultCompat.adapt(length, 5))
        // No widening: an Integer for a long return gives 0L; null gives the zero value.
        assertEquals(0L, ResultCompat.adapt(nanos, 1))
        // Null for a primitive int return becomes 0.
        assertEquals(0, ResultCompat.adapt(length, null))
        assertArrayEquals(arrayOf("a"), ResultCompat.adapt(split, arrayOf("a")) as Array<*>)
        // A wrong type for an array return gives an empty array.
        assertEquals(0, (ResultCompat.adapt(split, 7) as Array<*>).size)
        // Unlike primitives, null stays null for array returns.
        assertNull(ResultCompat.adapt(split, null))
        // A wrong type for a Bundle return gives an empty Bundle, but null stays null.
        assertTrue((ResultCompat.adapt(copy, "x") as Bundle).isEmpty)
        assertNull(ResultCompat.adapt(copy, null))
        // ParceledListSlice returns get an empty slice for both null and a wrong type.
        assertTrue((ResultCompat.adapt(packages, null) as ParceledListSlice<*>).list.isEmpty())
        assertTrue((ResultCompat.adapt(packages, "x") as ParceledListSlice<*>).list.isEmpty())
    }
}
