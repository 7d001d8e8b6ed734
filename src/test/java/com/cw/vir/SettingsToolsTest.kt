/*
 * Drives the Settings screen under Robolectric and checks the container state its tools change:
 * the view-inspector flag file, the probe imports, clearing runtime data, the full reset and the
 * per-app failure report. Each test opens the screen through openSettings, which pumps the main
 * looper with waitUntil until the reset button is enabled, because the tools stay disabled until
 * the first snapshot loads and the work runs on background threads. Dialogs are answered through
 * the most recent one shown, and outcomes are found by searching every TextView under the window
 * for the expected string. The last test calls the service layer directly and checks its Result
 * values and error codes.
 */
package com.cw.vir

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.xposed.XposedModules
import com.elrozo.virtual.os.VEnvironment
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Settings → Tools and the service calls behind it. */
@RunWith(RobolectricTestRunner::class)
class SettingsToolsTest {
    /**
     * container does the imports and service calls, while core is the VirtualCore singleton read
     * to check which apps are installed.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val container = ContainerManager(app)
    private val core = VirtualCore.get()

    /**
     * Resolves a fixture name to a test resource, so "sample" becomes /fixtures/sample.apk; the !!
     * makes a missing resource fail the test at once.
     */
    private fun fixture(name: String) = File(javaClass.getResource("/fixtures/$name.apk")!!.toURI())

    /**
     * The wait is on resetContainer because every tool stays disabled until the first snapshot
     * arrives, and a click made earlier would do nothing.
     */
    private fun openSettings(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { activity ->
            waitUntil { activity.binding.resetContainer.isEnabled }
        }

    /**
     * Presses the positive button of the most recently shown AlertDialog, so it must come right
     * after the click that opened the dialog meant to be confirmed.
     */
    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Gathers the text of every TextView under view, depth first, so a message is found wherever
     * the layout puts it; any other kind of view adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Blocks until message appears anywhere in the activity's window, such as a result line shown
     * once background work ends.
     */
    private fun waitForMessage(activity: SettingsActivity, message: String) =
        waitUntil { message in texts(activity.window.decorView) }

    @Test
    fun inspectorSwitchWritesTheFlagFileAndANewScreenReadsIt() {
        // The flag's existence on disk is the inspector state, so the test checks the file and not
        // only the switch.
        val flag = app.getFileStreamPath("view-inspector.enabled")
        val activity = openSettings()
        val switch = activity.binding.inspectorSwitch
        assertFalse(switch.isChecked)
        switch.performClick()
        // The switch is disabled while the write runs, so its return to enabled marks the end of
        // the operation.
        waitUntil { switch.isEnabled }
        assertTrue(flag.isFile)
        assertTrue(switch.isChecked)
        // A second, freshly opened Settings screen reads the flag from disk and shows the switch
        // on.
        assertTrue(openSettings().binding.inspectorSwitch.isChecked)

        switch.performClick()
        waitUntil { switch.isEnabled }
        assertFalse(flag.exists())
        assertFalse(switch.isChecked)
    }

    @Test
    fun hostPermissionsAndAboutOpenTheirScreens() {
        val activity = openSettings()
        activity.binding.hostPermissions.performClick()
        // nextStartedActivity takes the queued intent off the queue, so the second check sees only
        // the intent started by the About button.
        assertEquals(PermissionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.binding.openAbout.performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun probeButtonsImportTheBundledProbeApks() {
        val activity = openSettings()
        activity.binding.runProbe.performClick()
        waitForMessage(activity, app.getString(R.string.maintenance_probe_installed))
        assertTrue(core.isAppInstalled("dev.briledor.probe"))
        // The GMS probe button is disabled while the first import runs, so it is clicked only once
        // enabled again.
        waitUntil { activity.binding.runGmsProbe.isEnabled }
        activity.binding.runGmsProbe.performClick()
        waitUntil { core.isAppInstalled("dev.briledor.gmsprobe") }
    }

    @Test
    fun clearRuntimeDataEmptiesEveryInstanceAndKeepsTheApps() {
        // The sample app is imported and a file is written into its user-0 data directory, so
        // clearing must remove that file while the package stays installed.
        runBlocking { container.importPackage(fixture("sample")).getOrThrow() }
        val data = File(VEnvironment.getDataUserPackageDirectory(0, "org.example.sample"), "files/state.txt")
        data.parentFile!!.mkdirs()
        data.writeText("x")
        val activity = openSettings()
        activity.binding.clearRuntimeData.performClick()
        confirmLatestDialog()
        // The expected text is the batch-done format filled with the clear label and a count of 1,
        // for the single sample instance.
        waitForMessage(activity, app.getString(R.string.operation_batch_done, app.getString(R.string.maintenance_clear_result), 1))
        assertFalse(data.exists())
        assertTrue(core.isAppInstalled("org.example.sample"))
    }

    @Test
    fun resetRemovesEveryAppAndTheModuleRegistrations() {
        runBlocking {
            container.importPackage(fixture("sample")).getOrThrow()
            container.xposed.importModule(fixture("xposed-module")).getOrThrow()
        }
        // The module import also installs the module's own package, which is why it is among the
        // apps the reset removes.
        assertTrue(core.isAppInstalled("org.example.xmod"))
        val activity = openSettings()
        activity.binding.resetContainer.performClick()
        confirmLatestDialog()
        // Two apps and the module registration left without instances.
        waitForMessage(activity, app.getString(R.string.operation_batch_done, app.getString(R.string.maintenance_reset), 3))
        // After the reset user 0 has no installed apps and the module registry is empty.
        assertTrue(core.getInstalledApps(0).isEmpty())
        assertTrue(XposedModules.list().isEmpty())
    }

    @Test
    fun controlsWaitForTheSnapshotAndFailuresAreReportedPerApp() {
        val activity = openSettings()
        runBlocking { container.importPackage(fixture("sample")).getOrThrow() }
        // A linked user directory makes the instance's data unremovable, so the reset fails for it.
        val elsewhere = Files.createTempDirectory("elsewhere").toFile()
        // The parent directory must exist before createSymbolicLink can place the link at
        // virtual/0.
        val userDir = File(app.filesDir, "virtual/0")
        userDir.parentFile!!.mkdirs()
        Files.createSymbolicLink(userDir.toPath(), elsewhere.toPath())
        activity.binding.resetContainer.performClick()
        confirmLatestDialog()
        val reset = app.getString(R.string.maintenance_reset)
        // The partial-result title is built from the reset label and the numbers 0 and 1, with one
        // app in the container whose reset fails.
        val title = app.getString(R.string.operation_batch_partial, reset, 0, 1)
        // The result dialog appears only after the background reset, so the loop searches the
        // latest dialog's window until the title shows up.
        waitUntil { title in texts(ShadowDialog.getLatestDialog().window!!.decorView) }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message is also passed as the assertion text, so a mismatch prints what the dialog
        // actually showed.
        assertTrue(message, message.startsWith(app.getString(R.string.maintenance_app_failed, "org.example.sample") + "\n"))
        assertTrue(core.isAppInstalled("org.example.sample"))

        // Before the first snapshot loads, every tool is disabled.
        val created = Robolectric.buildActivity(SettingsActivity::class.java).create().get()
        assertFalse(created.binding.inspectorSwitch.isEnabled)
        assertFalse(created.binding.resetContainer.isEnabled)
    }

    @Test
    fun serviceCallsGiveTheResultOrACodedError() = runBlocking {
        val flag = app.getFileStreamPath("view-inspector.enabled")
        // A directory where the flag file belongs cannot become the flag.
        flag.mkdirs()
        // The write comes back as a ContainerException carrying the IO code, and a following read
        // still reports false.
        val failed = container.service.setViewInspectorEnabled(true).exceptionOrNull() as ContainerException
        assertEquals(ContainerError.IO, failed.code)
        assertEquals(false, container.service.isViewInspectorEnabled().getOrThrow())
        // Removing the empty directory lets the later steps start with no flag at all.
        flag.delete()

        // With nothing installed, clearContainer succeeds with two ContainerBatchResult values,
        // each built from an empty list and an empty map.
        val empty = container.clearContainer().getOrThrow()
        assertEquals(ContainerClearResult(ContainerBatchResult(emptyList(), emptyMap()), ContainerBatchResult(emptyList(), emptyMap())), empty)

        // With startupError set, each of the three calls must fail with ENGINE_UNAVAILABLE; the
        // finally block sets it back to null so later tests in the same process see a started
        // engine.
        ContainerApp.startupError = IllegalStateException("engine")
        try {
            for (result in listOf(container.service.isViewInspectorEnabled(), container.service.setViewInspectorEnabled(true), container.clearContainer())) {
                assertEquals(ContainerError.ENGINE_UNAVAILABLE, (result.exceptionOrNull() as ContainerException).code)
            }
            // The refused setViewInspectorEnabled(true) created no flag file.
            assertFalse(flag.exists())
        } finally {
            ContainerApp.startupError = null
        }
    }
}
