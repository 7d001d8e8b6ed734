/*
 * Checks that observations added through VPackageManager reach the report dialog, which shows
 * them, copies the shown text and clears the report. The dialog's Copy, Clear and Close map to the
 * positive, neutral and positive-after-neutral buttons. clean runs before each install and after
 * each test, so every test starts from a fresh install of the sample fixture for user 0. The
 * second test covers what addDebugObservation refuses, shortens or drops, and the 60-entry limit.
 */
package com.elrozo.virtual.client.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.os.Looper
import android.widget.TextView
import com.elrozo.virtual.R
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.ipc.VPackageManager
import com.elrozo.virtual.server.pm.VPackageManagerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Observations recorded through VPackageManager into DebugReport; the report dialog shows, copies and clears. */
@RunWith(RobolectricTestRunner::class)
class DebugReportDialogTest {
    /**
     * Package of the sample.apk fixture; every call below addresses it for user 0.
     */
    private val pkg = "org.example.sample"
    private val pm = VPackageManager.get()

    @After
    fun clean() = VPackageManagerService.get().cleanPackageUser(pkg, 0)

    @Before
    fun install() {
        // Runs the same cleanup as @After first, so the install does not start from state an
        // earlier run left for this package and user.
        clean()
        assertTrue(VirtualCore.get().installPackage(javaClass.getResource("/fixtures/sample.apk")!!.path, 0).isSuccess)
    }

    /**
     * The click's effects (clipboard write, clear callback) can be posted to the main looper, so
     * it is idled before anything is asserted.
     */
    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Reads the AlertDialog's own message view, which holds the whole report text.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun reportIsShownCopiedAndCleared() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Code is passed as the enum ordinal; an empty note adds no note line under this entry.
        assertTrue(pm.addDebugObservation(pkg, 0, DebugObservation.UNEXPECTED_DIALOG.ordinal, "org.example.sample.MainActivity", ""))
        assertTrue(pm.addDebugObservation(pkg, 0, DebugObservation.OTHER.ordinal, "org.example.sample.MainActivity", "Crashed\non login"))
        var cleared = 0
        DebugReportDialog.show(activity, pkg, 0) { cleared++ }
        val text = message()
        val lines = text.lines()
        // Both entries share one header numbered 1, so the number counts reports, not entries.
        assertEquals(EngineStrings.get(R.string.debug_report_header, "Sample", 1), lines[0])
        // The entry line carries the observation label, the installed APK's version and target
        // SDK, and the class name after a " · " separator.
        assertTrue(lines[1], lines[1].endsWith("${DebugObservation.UNEXPECTED_DIALOG.label()} (version 3, target SDK 34) · org.example.sample.MainActivity"))
        // lines[2] is the second entry's own line; its note follows with the newline turned into a
        // space and a two-space indent.
        assertEquals("  Crashed on login", lines[3])
        // Copy must put exactly the text the dialog shows on the clipboard.
        click(AlertDialog.BUTTON_POSITIVE)
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(text, clip.getItemAt(0).text.toString())

        DebugReportDialog.show(activity, pkg, 0) { cleared++ }
        // Neutral only asks to clear; the positive button of the confirmation that follows does
        // the clearing.
        click(AlertDialog.BUTTON_NEUTRAL)
        click(AlertDialog.BUTTON_POSITIVE)
        // The callback runs once per confirmed clear, and the first dialog's Copy did not call it.
        assertEquals(1, cleared)
        assertEquals("", pm.getDebugReport(pkg, 0))
        // An empty report offers only Close; the next sample is numbered 2.
        DebugReportDialog.show(activity, pkg, 0) { cleared++ }
        // Shown after clearing: the empty-report text replaces the report.
        assertEquals(EngineStrings.get(R.string.debug_report_empty), message())
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown)
        // Null class name and null note are both accepted.
        assertTrue(pm.addDebugObservation(pkg, 0, DebugObservation.UNEXPECTED_EXIT.ordinal, null, null))
        // The header number is not reset by clearing: the next report is numbered 2.
        assertTrue(pm.getDebugReport(pkg, 0).startsWith(EngineStrings.get(R.string.debug_report_header, "Sample", 2)))
    }

    @Test
    fun observationRulesOfTheReport() {
        // Unknown codes and packages not installed for the user are refused.
        assertFalse(pm.addDebugObservation(pkg, 0, DebugObservation.values().size, null, "x"))
        // Valid codes run from 0 up to values().size - 1, so -1 and values().size both fail.
        assertFalse(pm.addDebugObservation(pkg, 0, -1, null, "x"))
        // User 3 has no install of the package.
        assertFalse(pm.addDebugObservation(pkg, 3, 0, null, "x"))
        // A class name outside [a-zA-Z0-9_.$] is left out; a note is cut to 240 characters first.
        assertTrue(pm.addDebugObservation(pkg, 0, 0, "bad name!", "a".repeat(239) + "\u0007bc"))
        val entry = pm.getDebugReport(pkg, 0).lines()
        assertFalse(entry[1].contains("bad name"))
        // The note is 242 characters: cutting to 240 leaves 239 'a' plus the control character,
        // which is then dropped, so "bc" never appears and 239 'a' remain.
        assertEquals("  " + "a".repeat(239), entry[2])
        // Sixty entries at most; later ones are dropped.
        repeat(59) { assertTrue(pm.addDebugObservation(pkg, 0, 1, null, null)) }
        // This is the 61st entry (1 + 59 accepted), so it is refused.
        assertFalse(pm.addDebugObservation(pkg, 0, 1, null, null))
        // 62 lines: the header, 60 entry lines, and the one note line of the first entry; the
        // later entries have null notes.
        assertEquals(1 + 60 + 1, pm.getDebugReport(pkg, 0).lines().size)
    }
}
