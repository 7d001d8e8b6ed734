/*
 * Drives the import sheet end to end: a single APK, a ZIP with splits, a second package and an
 * OBB, a partly failing ZIP, a non-package file and an app taken from the host. File imports go
 * through the menu, the sheet's first row, the confirm button and the faked picker; results show
 * as snackbars or a dialog. Host import lists the host's packages, filters them by the system
 * switch and the search box, and installs the chosen app with its splits.
 */
package com.cw.vir

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.CompoundButton
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.os.VEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Importing a package file or a host app from the main screen's import sheet. */
class MainScreenImportTest : MainScreenTest() {
    /**
     * A getter, so each use reads the engine instance current in the running test.
     */
    private val core get() = VirtualCore.get()

    /**
     * Always writes the same bundle.zip in the cache folder, so every call replaces the previous
     * archive.
     */
    private fun archive(vararg entries: Pair<String, File>) = File(app.cacheDir, "bundle.zip").apply {
        ZipOutputStream(outputStream()).use { zip ->
            entries.forEach { (name, file) -> zip.putNextEntry(ZipEntry(name)); file.inputStream().use { it.copyTo(zip) } }
        }
    }

    @Test
    fun importsAnApkThenReportsItsUpdateAndAProtectedApp() {
        val main = openMain()
        main.importFile(fixture("sample"))
        assertEquals(listOf("Package imported (1 installed)"), main.messages())
        assertEquals("Version 1.3 (3)", texts(main.card("Sample"))[2])
        // Importing the same APK again is reported as an update, not a new import.
        main.importFile(fixture("sample"))
        assertTrue(main.messages().contains("Package updated (1 installed)"))
        // A protected app is reported in a dialog instead of a snackbar.
        main.importFile(fixture("main-guarded"))
        waitUntil { dialogText().contains("Protected app") }
        assertTrue(dialogText(), dialogText().contains("org.example.guarded is protected by 360 Jiagu"))
    }

    @Test
    fun importsAnArchiveOfSplitsASecondPackageAndObb() {
        val obb = File(app.cacheDir, "main.obb").apply { writeText("expansion") }
        val main = openMain()
        // The split sits next to its base in app/, so they install as one package; the OBB path
        // names its package, which decides where it is copied.
        main.importFile(archive(
            "app/base.apk" to fixture("sample"), "app/split_config.armeabi_v7a.apk" to fixture("main-split"),
            "extra/second.apk" to fixture("main-second"), "Android/obb/org.example.sample/main.3.obb" to obb,
        ))
        // Two packages count as installed: the split is not counted on its own.
        assertEquals(listOf("Package imported (2 installed)"), main.messages())
        assertEquals(1, core.getInstalledAppInfo("org.example.sample", 0).splitCodePaths.size)
        assertTrue(core.isAppInstalledAsUser(0, "org.example.second"))
        // The OBB lands in user 0's storage under external_obb with its file name kept.
        val copied = File(VEnvironment.getInternalVirtualStorageDir(0, "org.example.sample"), "external_obb/main.3.obb")
        assertEquals("expansion", copied.readText())
        assertEquals(listOf("Sample", "Second"), main.cards().map { texts(it)[0] })
    }

    @Test
    fun reportsAPartialArchiveAndRefusesOtherFiles() {
        // The engine can't store the second package: its folder's place is taken by a file.
        VEnvironment.getDataAppPackageDirectory("org.example.second").apply { parentFile!!.mkdirs(); writeText("") }
        val main = openMain()
        main.importFile(archive("a.apk" to fixture("sample"), "b.apk" to fixture("main-second")))
        // A partial result opens a dialog with both counts; the text after the OK button is cut
        // off.
        assertEquals("Package imported\nInstalled: 1\nFailed: 1", dialogText().substringBefore("\nOK"))
        latestDialog().dismiss()
        // A text file is read as an archive and refused because it holds no APK.
        main.importFile(File(app.cacheDir, "notes.txt").apply { writeText("not a package") })
        // Drops the dialog's title line to compare only the error text.
        assertEquals("Could not read or write the data.\n\nThe archive contains no APK.", dialogText().lines().drop(1).joinToString("\n").substringBefore("\nOK"))
    }

    @Test
    fun importsAHostAppWithItsSplits() {
        // Builds a host PackageInfo whose first APK is the base and the rest its splits.
        fun host(packageName: String, label: String, flags: Int, vararg apks: File) = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName; name = label; nonLocalizedLabel = label; this.flags = flags
                sourceDir = apks[0].path; splitSourceDirs = apks.drop(1).map { it.path }.toTypedArray()
            }
        }
        shadowOf(app.packageManager).installPackage(host("org.example.sample", "Sample", 0, fixture("sample"), fixture("main-split")))
        // Flagged as a system app, so the list hides it until the include-system switch is on.
        shadowOf(app.packageManager).installPackage(host("org.example.tool", "Tool", ApplicationInfo.FLAG_SYSTEM, fixture("main-second")))
        val main = openMain()
        main.menu(R.id.menu_add)
        main.sheetRow(1)
        val dialog = latestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.host_list)!!
        fun shown() = (list.adapter as HostAppAdapter).currentList.map { it.packageName }
        waitUntil { shown() == listOf("org.example.sample") }
        dialog.findViewById<CompoundButton>(R.id.include_system)!!.isChecked = true
        waitUntil { shown() == listOf("org.example.sample", "org.example.tool") }
        // The search keeps only packages matching samp, leaving Sample alone.
        dialog.findViewById<EditText>(R.id.search)!!.setText("samp")
        waitUntil { shown() == listOf("org.example.sample") }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the row selects the app and the positive button starts the import.
        main.press()
        assertTrue(main.messages().contains("Sample imported"))
        // The host app's split is installed with it.
        assertEquals(1, core.getInstalledAppInfo("org.example.sample", 0).splitCodePaths.size)
    }
}
