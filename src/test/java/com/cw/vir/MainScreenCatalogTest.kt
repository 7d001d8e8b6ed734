/*
 * Checks the main screen's catalog from an engine startup failure, through the empty state, to a
 * populated list. Packages are installed straight into the engine, with sized data files for two
 * users, and a refresh builds one card per non-component package with per-instance sizes. The
 * components switch adds the other installed packages, keeps its state for a newly opened screen
 * and hides them again when toggled back.
 */
package com.cw.vir

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.os.VEnvironment
import com.elrozo.virtual.os.VUserManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** The catalog, its empty and error panels and the "show components" switch. */
class MainScreenCatalogTest : MainScreenTest() {
    @Test
    fun showsPanelsThenOneCardPerPackage() {
        // Set before the screen opens, so the first load fails and the error panel shows the
        // engine message.
        ContainerApp.startupError = IllegalStateException("engine down")
        val main = openMain()
        val binding = main.binding
        assertEquals(View.VISIBLE, binding.emptyPanel.visibility)
        assertEquals("Could not load the apps", binding.emptyTitle.text)
        assertEquals("The container engine is not available.\n\nThe container engine is not ready yet.", binding.emptyDetail.text)
        ContainerApp.startupError = null
        // With the error cleared, tapping the panel's button and waiting for idle leaves it
        // showing the empty catalog.
        binding.emptyAdd.performClick()
        waitUntil { main.idle() }
        assertEquals("No apps yet", binding.emptyTitle.text)

        installed("sample")
        VUserManager.get().createUser("second", 0)
        // Sample now has instances in users 0 and 1.
        VirtualCore.get().installPackageAsUser(1, "org.example.sample")
        // User 0 holds 2000 bytes and user 1 holds 1000, giving the card's total of 3.00 kB and
        // the 2.00 and 1.00 kB instance chips.
        File(VEnvironment.getDataUserPackageDirectory(0, "org.example.sample"), "db").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2000)) }
        File(VEnvironment.getDataUserPackageDirectory(1, "org.example.sample"), "db").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1000)) }
        // The instance's OBB copies are left out of its size.
        File(VEnvironment.getInternalVirtualStorageDir(1, "org.example.sample"), "external_obb/main.obb").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5000)) }
        // Both this package and the module imported next count as components, so only Sample gets
        // a card until the switch is on.
        installed("microg-gms")
        runBlocking { ContainerManager(app).xposed.importModule(fixture("xposed-module")).getOrThrow() }
        main.menu(R.id.menu_refresh)
        val card = main.cards().single()
        // Sizes are filled in after the card appears, so the test waits for the Data line before
        // reading the card.
        waitUntil { card.findViewById<TextView>(R.id.data_size)!!.text.startsWith("Data:") }
        assertEquals(listOf("Sample", "org.example.sample", "Version 1.3 (3)", "Instances: 2", "Data: 3.00 kB", "Main · 0 · 2.00 kB", "Clone · 1 · 1.00 kB", "+ Clone"), texts(card))
        assertNotNull(card.findViewById<ImageView>(R.id.app_icon)!!.drawable)

        main.menu(R.id.menu_components)
        assertEquals(listOf("microG", "Sample", "X Module"), main.cards().map { texts(it)[0] })
        // A newly opened screen shows all three cards, so the switch state outlives the activity.
        assertEquals(3, openMain().cards().size)
        main.menu(R.id.menu_components)
        assertEquals(1, main.cards().size)
    }
}
