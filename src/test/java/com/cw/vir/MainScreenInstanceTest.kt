/*
 * Tests what the main screen does with single instances and whole apps. Tapping a chip launches an
 * instance; a long press opens its action sheet, and the card's menu opens the app sheet, whose
 * rows lead to confirm dialogs. Cloning picks the lowest user without the package, else a new
 * user, and carries over blocked permissions, OBB files and the GMS component. Clearing, removing
 * and uninstalling are checked against the files and engine state they leave behind, and the
 * permission dialog against the engine's blocked flags.
 */
package com.cw.vir

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface
import android.view.ViewGroup
import com.elrozo.virtual.GmsSupport
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.ipc.VActivityManager
import com.elrozo.virtual.client.ipc.VPackageManager
import com.elrozo.virtual.os.VEnvironment
import com.elrozo.virtual.os.VUserManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Launch, clone, remove / uninstall / clear and the permission summary of an instance. */
class MainScreenInstanceTest : MainScreenTest() {
    /**
     * A getter, so each use reads the engine instance current in the running test.
     */
    private val core get() = VirtualCore.get()
    private val sample = "org.example.sample"

    /**
     * Creates any missing parent folders and writes size zero bytes, so only file sizes matter to
     * the checks.
     */
    private fun file(dir: File, name: String, size: Int = 10) = File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    @Test
    fun launchesFromAChipAndTheSheet() {
        installed("sample")
        installed("main-guarded")
        val main = openMain()
        // A tap on the user 0 chip launches that instance directly, without a sheet.
        main.chip("Sample", "Main · 0").performClick()
        waitUntil { main.idle() }
        // Both snackbars are recorded, in the order they were added to the content view.
        assertEquals(listOf("Opened: Sample (user 0)", "Launching Sample (user 0)…"), main.messages())
        assertTrue(VActivityManager.get().isAppRunning(sample, 0))
        main.card("Guarded").findViewById<android.view.View>(R.id.app_menu)!!.performClick()
        main.sheetRow(0)
        // The app sheet's launch row first asks to confirm for a protected app.
        assertTrue(dialogText(), dialogText().contains("Guarded is protected by 360 Jiagu and may not start in the container. Launch it anyway?"))
        // Confirming still fails, with an error dialog about the missing launchable activity.
        main.press()
        assertTrue(dialogText(), dialogText().contains("Not found.\n\nThis app has no activity to launch."))
    }

    @Test
    fun clonesIntoTheLowestFreeUserThenANewOne() {
        installed("sample")
        defineLocationPermissions()
        VUserManager.get().createUser("one", 0)
        VUserManager.get().createUser("two", 0)
        // Sample is now in users 0 and 2, so user 1 is the lowest user without it.
        core.installPackageAsUser(2, sample)
        VPackageManager.get().setPermissionBlocked(sample, 0, ACCESS_FINE_LOCATION, true)
        file(VEnvironment.getInternalVirtualStorageDir(0, sample), "external_obb/main.obb")
        installed("microg-gms")
        // With GMS enabled and its package installed, a new clone's user also gets the GMS
        // package.
        GmsSupport.setGmsEnabled(true)
        val main = openMain()
        main.chip("Sample", "+ Clone").performClick()
        waitUntil { main.idle() }
        assertTrue(main.messages().contains("Clone of Sample created (user 1)"))
        // The clone copies user 0's blocked permission, OBB file and GMS package.
        assertTrue(VPackageManager.get().isPermissionBlocked(sample, 1, ACCESS_FINE_LOCATION))
        assertTrue(File(VEnvironment.getInternalVirtualStorageDir(1, sample), "external_obb/main.obb").isFile)
        assertTrue(core.isAppInstalledAsUser(1, "com.google.android.gms"))
        // Waits for the new chip so the card is rebuilt before the next tap.
        main.chip("Sample", "Clone · 1")
        main.chip("Sample", "+ Clone").performClick()
        waitUntil { main.idle() }
        // Users 0 to 2 now all hold Sample, so the next clone creates user 3.
        assertTrue(main.messages().contains("Clone of Sample created (user 3)"))
        assertEquals(listOf(0, 1, 2, 3), core.getPackageInstalledUsers(sample).toList())
    }

    @Test
    fun clearsRemovesAndUninstallsAfterConfirming() {
        installed("sample")
        VUserManager.get().createUser("one", 0)
        core.installPackageAsUser(1, sample)
        val data0 = file(VEnvironment.getDataUserPackageDirectory(0, sample), "db")
        val data1 = file(VEnvironment.getDataUserPackageDirectory(1, sample), "db")
        val storage1 = VEnvironment.getInternalVirtualStorageDir(1, sample)
        val obb1 = file(storage1, "external_obb/main.obb")
        // A cache file in storage, so the clear below can be seen to remove more than the data
        // folder.
        file(storage1, "cache/c")
        installed("microg-gms")
        GmsSupport.setGmsEnabled(true)
        val main = openMain()
        // A long press on a chip opens the instance's action sheet; row 3 clears, row 4 removes.
        main.chip("Sample", "Clone · 1").performLongClick()
        main.sheetRow(3)
        assertTrue(dialogText().contains("All data of the instance of user 1 will be deleted. The app stays installed."))
        main.press()
        assertTrue(main.messages().contains("Clear data: done"))
        // Clearing user 1 keeps only external_obb in its storage and leaves user 0's data
        // untouched.
        assertEquals(listOf("external_obb"), storage1.list()!!.toList())
        assertTrue(obb1.isFile && data0.isFile && !data1.exists())

        main.chip("Sample", "Clone · 1").performLongClick()
        main.sheetRow(4)
        main.press()
        // Removing the clone deletes its storage and its install for user 1.
        assertFalse(storage1.exists() || core.isAppInstalledAsUser(1, sample))
        main.chip("Sample", "Main · 0").performLongClick()
        // Removing the last instance uninstalls the app and deletes user 0's data as well.
        main.sheetRow(4)
        main.press()
        assertFalse(core.isAppInstalled(sample) || data0.exists())

        main.menu(R.id.menu_components)
        main.card("microG").findViewById<android.view.View>(R.id.app_menu)!!.performClick()
        // Row 5 of the app sheet uninstalls the whole app; for this component it also turns GMS
        // support off.
        main.sheetRow(5)
        assertTrue(dialogText().contains("Uninstall microG with all its instances and data?\n\nThis is a microG component."))
        main.press()
        assertFalse(core.isAppInstalled("com.google.android.gms") || GmsSupport.isGmsEnabled())
        // With every app gone the empty panel shows again.
        assertEquals("No apps yet", main.binding.emptyTitle.text)
    }

    @Test
    fun summarisesGrantsAndRestrictsPermissions() {
        installed("sample")
        defineLocationPermissions()
        // The host holds both permissions, while the engine blocks the fine one for Sample in user
        // 0.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        VPackageManager.get().setPermissionBlocked(sample, 0, ACCESS_FINE_LOCATION, true)
        val main = openMain()
        main.card("Sample").findViewById<android.view.View>(R.id.app_menu)!!.performClick()
        main.sheetRow(2)
        fun rows(id: Int) = texts(latestDialog().findViewById<ViewGroup>(id)!!)
        assertTrue(dialogText().contains("Allowed\n$ACCESS_COARSE_LOCATION\nNot allowed\n$ACCESS_FINE_LOCATION"))
        // The missing row loads asynchronously; a tap allows that permission.
        waitUntil { rows(R.id.missing_rows) == listOf(ACCESS_FINE_LOCATION, "Tap to allow") }
        latestDialog().findViewById<ViewGroup>(R.id.missing_rows)!!.getChildAt(0).performClick()
        waitUntil { main.idle() && rows(R.id.granted_rows) == listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION) }
        // Allowing clears the engine's blocked flag.
        assertFalse(VPackageManager.get().isPermissionBlocked(sample, 0, ACCESS_FINE_LOCATION))

        latestDialog().findViewById<android.view.View>(R.id.restrict_all)!!.performClick()
        // Restricting all needs a confirmation; granting all below does not.
        main.press()
        waitUntil { main.idle() && rows(R.id.granted_rows) == listOf("None") }
        assertTrue(VPackageManager.get().isPermissionBlocked(sample, 0, ACCESS_COARSE_LOCATION))
        latestDialog().findViewById<android.view.View>(R.id.grant_all)!!.performClick()
        waitUntil { main.idle() && rows(R.id.granted_rows) == listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION) }

        // The neutral button opens the full permissions screen for this app and user.
        main.press(DialogInterface.BUTTON_NEUTRAL)
        val screen = shadowOf(main).nextStartedActivity
        assertEquals(PermissionsActivity::class.java.name, screen.component!!.className)
        // Compared as strings because Bundle has no value equality.
        assertEquals(PermissionsActivity.forApp(app, sample, 0).extras.toString(), screen.extras.toString())
    }
}
