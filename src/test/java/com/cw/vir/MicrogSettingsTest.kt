/*
 * Drives SettingsActivity under Robolectric, with a MicrogHttps server standing in for the
 * download servers. It covers the component section: batch and per-row downloads, file picking,
 * the server dialog, the enable switch and the launch buttons. serveAll is the usual setup: it
 * serves each fixture APK at /<component name> and saves those URLs through MicrogServerConfig, so
 * the activity downloads from the local server. Tests reach into the activity's view binding and
 * each component row, and poll with waitUntil until background work shows in the UI. Dialogs are
 * read through ShadowDialog. Results are checked both on screen and in the engine through
 * VirtualCore, VActivityManager and GmsSupport.
 */
package com.cw.vir

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cw.vir.ContainerImportApi.MicrogComponent
import com.cw.vir.databinding.ItemMicrogComponentBinding
import com.elrozo.virtual.GmsSupport
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.ipc.VActivityManager
import com.elrozo.virtual.os.VUserManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Settings, microG section: download, pick, servers, switch, launch. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the local HTTPS server
class MicrogSettingsTest {
    /**
     * Getters, so each use resolves against the current test's application and engine.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val core get() = VirtualCore.get()
    /**
     * mapOf keeps insertion order, so serveAll walks GMS, vending, GSF.
     */
    private val fixtures = mapOf(
        MicrogComponent.GMS_CORE to "microg-gms",
        MicrogComponent.VENDING_CORE to "microg-vending",
        MicrogComponent.GSF_CORE to "microg-gsf",
    )

    @Test
    fun downloadAllImportsEveryComponentThenOffersToEnable() = MicrogHttps().use { server ->
        VUserManager.get().createUser("Second", 0)
        serveAll(server)
        val activity = open()
        assertEquals(app.getString(R.string.microg_status_missing), row(activity, MicrogComponent.GSF_CORE).componentStatus.text)
        activity.binding.downloadAll.performClick()
        // The enable offer appears once the batch has finished.
        val offer = awaitDialog()
        assertEquals(app.getString(R.string.microg_enable_confirmation), offer.message())
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until accepting the offer has turned the switch on and every row reads ready.
        waitUntil { activity.binding.microgSwitch.isChecked && statuses(activity).all { it == app.getString(R.string.microg_status_ready) } }
        assertTrue(GmsSupport.isGmsEnabled())
        // Enabling is expected to install every package in microgPackages for both users.
        assertTrue(microgPackages.all { core.isAppInstalledAsUser(0, it) && core.isAppInstalledAsUser(1, it) })
    }

    @Test
    fun downloadAllSkipsInstalledAndListsFailuresPerComponent() = MicrogHttps().use { server ->
        install(MicrogComponent.GMS_CORE)
        serveAll(server)
        // Without its route, vending gets a 404.
        server.routes.remove("/VENDING_CORE")
        // The GSF route serves the vending APK, which produces a package mismatch.
        server.serve("/GSF_CORE", MicrogHttps.fixture("microg-vending").readBytes())
        val activity = open()
        activity.binding.downloadAll.performClick()
        // The report is expected to name each failed component on its own line, followed by that
        // component's error.
        val report = awaitDialog().message()
        assertEquals(0, server.hits("/GMS_CORE"))
        assertTrue(report, report.startsWith(app.getString(R.string.microg_component_vending) + "\n"))
        assertTrue(report, report.contains(app.getString(R.string.microg_download_http, 404)))
        assertTrue(report, report.contains(app.getString(R.string.microg_component_gsf) + "\n"))
        assertTrue(report, report.contains(app.getString(R.string.microg_package_mismatch, "com.android.vending", "com.google.android.gsf")))
        // Neither failed component ends up installed.
        assertFalse(core.isAppInstalled("com.android.vending") || core.isAppInstalled("com.google.android.gsf"))
        // The row's own download fetches that one component.
        ShadowDialog.getLatestDialog().dismiss()
        // From here the GSF route serves the correct APK.
        server.serve("/GSF_CORE", MicrogHttps.fixture("microg-gsf").readBytes())
        // The row's button is disabled while the batch runs; this waits until it is usable again.
        waitUntil { row(activity, MicrogComponent.GSF_CORE).downloadComponent.isEnabled }
        row(activity, MicrogComponent.GSF_CORE).downloadComponent.performClick()
        // Finished once GSF is installed and the progress panel is hidden.
        waitUntil { core.isAppInstalled("com.google.android.gsf") && !activity.binding.downloadPanel.isShown }
        assertEquals(0, server.hits("/GMS_CORE"))
    }

    @Test
    fun cancelStopsTheBatchBeforeTheNextComponent() = MicrogHttps().use { server ->
        serveAll(server)
        // The GMS route sends headers and flushes, then holds back the body on a latch. The
        // download therefore sits at 0% until the latch is released.
        val body = MicrogHttps.fixture("microg-gms").readBytes()
        val release = CountDownLatch(1)
        server.routes["/GMS_CORE"] = {
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.flush()
            release.await(10, TimeUnit.SECONDS)
            it.responseBody.write(body)
        }
        val activity = open()
        activity.binding.downloadAll.performClick()
        // 0% with label 1 of 3 shows that GMS, the first component, is held mid-download.
        waitUntil { activity.binding.downloadPercent.text.toString() == "0%" }
        val label = app.getString(R.string.microg_progress_label, 1, 3, app.getString(R.string.microg_component_gms))
        assertEquals(app.getString(R.string.microg_progress_download, label), activity.binding.downloadStatus.text.toString())
        // Cancel while the body is held. The latch is released afterwards so the handler thread
        // can finish.
        activity.binding.cancelDownload.performClick()
        release.countDown()
        waitUntil { !activity.binding.downloadPanel.isShown }
        // The cancelled text is searched across the whole window, through texts.
        assertTrue(texts(activity.window.decorView).contains(app.getString(R.string.microg_cancelled)))
        // The batch stops before the later components are even requested.
        assertEquals(0, server.hits("/VENDING_CORE") + server.hits("/GSF_CORE"))
        assertFalse(core.isAppInstalled("com.google.android.gms"))
    }

    @Test
    fun pickFileImportsTheChosenApkAsThatComponent() {
        val activity = open()
        // Robolectric's content resolver serves this URI from the GSF fixture.
        val uri = Uri.parse("content://com.cw.vir.test/GsfProxy.apk")
        shadowOf(app.contentResolver).registerInputStream(uri, MicrogHttps.fixture("microg-gsf").inputStream())
        row(activity, MicrogComponent.GSF_CORE).pickComponent.performClick()
        // The row starts the picker for a result; this waits until that launch is recorded.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Delivers the chosen URI as if the picker had returned it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { row(activity, MicrogComponent.GSF_CORE).componentStatus.text == app.getString(R.string.microg_status_ready) }
        assertTrue(core.isAppInstalled("com.google.android.gsf"))
    }

    @Test
    fun serverDialogRefusesBadUrlsAndKeepsBlankFieldsAtTheDefault() {
        val activity = open()
        activity.binding.serverConfig.performClick()
        val dialog = awaitDialog()
        val gms = dialog.findViewById<EditText>(R.id.gms_url)!!
        val vending = dialog.findViewById<EditText>(R.id.vending_url)!!
        // The field starts filled with the default GMS URL.
        assertEquals(app.getString(R.string.microg_default_gms_url), gms.text.toString())
        // Each bad URL sets an error on the field and keeps the dialog open.
        for (bad in listOf("http://127.0.0.1/gms.apk", "https://user:pw@127.0.0.1/gms.apk")) {
            gms.setText(bad)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals(app.getString(R.string.microg_server_invalid), gms.error?.toString())
            assertTrue(dialog.isShowing)
        }
        // A blank GMS field keeps the default, and that default carries a checksum. The custom
        // vending URL is saved with no checksum.
        gms.setText("  ")
        vending.setText("https://127.0.0.1:9/vending.apk")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        val default = MicrogServerConfig.source(app, MicrogComponent.GMS_CORE)
        assertEquals(app.getString(R.string.microg_default_gms_url), default.url)
        assertTrue(default.sha256 != null)
        assertEquals(MicrogServerConfig.Source("https://127.0.0.1:9/vending.apk", null), MicrogServerConfig.source(app, MicrogComponent.VENDING_CORE))
    }

    @Test
    fun switchEnablesOnlyWithEveryComponentAndDisablesAfterConfirmation() {
        // A second user, so enabling can be checked in user 1.
        VUserManager.get().createUser("Second", 0)
        install(MicrogComponent.GMS_CORE)
        install(MicrogComponent.VENDING_CORE)
        val activity = open()
        val switch = activity.binding.microgSwitch
        // With GSF missing, the switch refuses through a dialog naming the missing package and
        // stays off.
        switch.performClick()
        val refusal = awaitDialog()
        assertTrue(refusal.message(), refusal.message().contains("com.google.android.gsf"))
        assertFalse(switch.isChecked || GmsSupport.isGmsEnabled())
        refusal.dismiss()
        install(MicrogComponent.GSF_CORE)
        // Waits for the switch to become usable again after GSF is installed.
        waitUntil { switch.isEnabled }
        switch.performClick()
        // Both checked and enabled means the background enable has finished.
        waitUntil { switch.isChecked && switch.isEnabled }
        assertTrue(GmsSupport.isGmsEnabled() && microgPackages.all { core.isAppInstalledAsUser(1, it) })
        // Turning the switch off first asks for confirmation.
        switch.performClick()
        val confirm = awaitDialog()
        assertEquals(app.getString(R.string.microg_disable_confirmation), confirm.message())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !switch.isChecked && switch.isEnabled }
        // Disabling removes every package in microgPackages.
        assertFalse(GmsSupport.isGmsEnabled() || microgPackages.any { core.isAppInstalled(it) })
    }

    @Test
    fun launchStartsTheInstanceOfTheLowestUser() {
        VUserManager.get().createUser("Second", 0)
        VUserManager.get().createUser("Third", 0)
        install(MicrogComponent.GMS_CORE)
        // GMS ends up installed for users 1 and 2 but not for user 0, so the lowest user holding
        // it is 1.
        core.installPackageAsUser(2, "com.google.android.gms")
        core.installPackageAsUser(1, "com.google.android.gms")
        core.uninstallPackageAsUser("com.google.android.gms", 0)
        install(MicrogComponent.VENDING_CORE)
        val activity = open()
        activity.binding.launchGms.performClick()
        waitUntil { VActivityManager.get().isAppRunning("com.google.android.gms", 1) && activity.binding.launchVending.isEnabled }
        // The instance in user 2 must not be started.
        assertFalse(VActivityManager.get().isAppRunning("com.google.android.gms", 2))
        activity.binding.launchVending.performClick()
        // Vending is installed only for user 0, so it launches there.
        waitUntil { VActivityManager.get().isAppRunning("com.android.vending", 0) }
    }

    /**
     * Builds, creates and resumes the activity. It then waits for downloadAll to become enabled
     * before any test interacts with it.
     */
    private fun open(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { waitUntil { it.binding.downloadAll.isEnabled } }

    /**
     * Installs the component's fixture through the engine for user 0 and asserts success.
     */
    private fun install(component: MicrogComponent) =
        assertTrue(core.installPackage(MicrogHttps.fixture(fixtures.getValue(component)).path, 0).isSuccess)

    private fun serveAll(server: MicrogHttps) {
        for ((component, name) in fixtures) server.serve("/${component.name}", MicrogHttps.fixture(name).readBytes())
        MicrogServerConfig.save(app, fixtures.mapValues { server.url("/${it.key.name}") })
    }

    /**
     * Relies on microgRows holding one row per component, in ordinal order.
     */
    private fun row(activity: SettingsActivity, component: MicrogComponent) =
        ItemMicrogComponentBinding.bind(activity.binding.microgRows.getChildAt(component.ordinal))

    private fun statuses(activity: SettingsActivity) = MicrogComponent.entries.map { row(activity, it).componentStatus.text.toString() }

    /**
     * Polls until a dialog shows. The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun awaitDialog(): AlertDialog {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Collects text depth-first. EditText counts because it is a TextView; other leaf views add
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
