/*
 * Runs GuestDebugOverlay as the engine does, through onResume, onLeave and onDestroy on
 * Robolectric activities bound as the current guest. Overlay buttons are found by walking every
 * window's view tree and matching attached Buttons by the first line of their text against engine
 * strings. The first two tests drive the inspector's edit, save, apply and restore round trip and
 * the debug-mode panel. The last two exercise ViewInspectorViewPath, ViewInspectorLayout and
 * ViewInspectorProperties directly. The client is unbound after each test so the current package
 * does not leak into the next.
 */
package com.elrozo.virtual.client.debug

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.elrozo.virtual.R
import com.elrozo.virtual.client.VClientImpl
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.ipc.VPackageManager
import com.elrozo.virtual.os.VEnvironment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.UUID

/** The overlay as the engine runs it in a guest process: onResume/onLeave/onDestroy of a guest activity. */
@RunWith(RobolectricTestRunner::class)
class GuestDebugOverlayTest {

    /**
     * guestActivity binds the client to the activity's package; this undoes it.
     */
    @After
    fun unbind() = VClientImpl.get().setCurrent(null, 0)

    /**
     * idleFor moves the main-looper clock 200 ms ahead, so tasks posted with short delays run too,
     * not only those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /** A guest screen: a list in the FrameLayout content with one named label. */
    private fun guestActivity(): Pair<Activity, TextView> {
        // setup() drives the activity to resumed with a window attached, which the overlay and
        // location lookups need.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The id gives this label a name, so its view path uses a named step rather than an index.
        val label = TextView(activity).apply { id = android.R.id.text1; text = "Hello" }
        activity.setContentView(LinearLayout(activity).apply { addView(label) })
        // Makes the activity's own package the current guest for user 0.
        VClientImpl.get().setCurrent(activity.packageName, 0)
        idle()
        return activity to label
    }

    /**
     * Pre-order walk: each group comes before its children, all the way down.
     */
    private fun views(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf(view)

    /**
     * Covers every window root, including the dialogs and panels the overlay adds outside the
     * activity's content.
     */
    private fun windowViews() = WindowInspector.getGlobalWindowViews().flatMap { views(it) }

    /**
     * Only the first text line is compared, since a button may carry a second line; detached
     * buttons are skipped so a taken-down panel no longer matches.
     */
    private fun buttons(label: Int) = windowViews().filterIsInstance<Button>()
        .filter { it.isAttachedToWindow && it.text.toString().substringBefore('\n') == EngineStrings.get(label) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * DOWN and UP share one time and point, given in the view's own coordinates.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun inspectorEditsSavesAppliesAndRestoresALayout() {
        // The global inspector switch must be on before onResume for the launcher to appear.
        ViewInspectorSettings.setEnabled(true)
        val (activity, label) = guestActivity()
        val pkg = activity.packageName
        assertTrue(VirtualCore.get().installPackage(javaClass.getResource("/fixtures/inspector-guest.apk")!!.path, 0).isSuccess)
        GuestDebugOverlay.onResume(activity)
        idle()
        // single() also checks that resume attached exactly one launcher.
        buttons(R.string.inspector_launcher).single().performClick()
        idle()
        // Pick the label with a tap on the picker laid over the content.
        buttons(R.string.inspector_pick).single().performClick()
        idle()
        val content = activity.findViewById<FrameLayout>(android.R.id.content)!!
        // The picker is added as the last, topmost child of the content frame.
        val picker = content.getChildAt(content.childCount - 1)
        val at = IntArray(2).also { label.getLocationInWindow(it) }
        val origin = IntArray(2).also { picker.getLocationInWindow(it) }
        // Label position in the window minus picker origin gives the label in picker coordinates;
        // e.g. label at (0,150) and picker at (0,150) yields a tap at (2,2), just inside the
        // label's corner.
        tap(picker, at[0] - origin[0] + 2f, at[1] - origin[1] + 2f)
        idle()
        // Content section, text row: type the new text and confirm.
        buttons(R.string.inspector_section_content).single().performClick()
        buttons(R.string.inspector_prop_text).single().performClick()
        // The text row opens a dialog holding exactly one EditText.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("Bye")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The edit applies to the live view before anything is saved.
        assertEquals("Bye", label.text.toString())
        buttons(R.string.inspector_save).single().performClick()
        // The key is a name-based UUID of the activity class name, so each activity class in a
        // package gets its own layout file under the user's system directory.
        val key = UUID.nameUUIDFromBytes(Activity::class.java.name.toByteArray()).toString()
        val file = File(File(VEnvironment.getUserSystemDirectory(0), pkg), ".inspector-layout-$key.json")
        val saved = JSONObject(file.readText())
        // The saved file records format version 1 and a views object keyed by path; the one edited
        // view holds text "Bye".
        assertEquals(1, saved.getInt("version"))
        val views = saved.getJSONObject("views")
        assertEquals("Bye", views.getJSONObject(views.keys().next()).getString("text"))
        GuestDebugOverlay.onLeave(activity)
        GuestDebugOverlay.onDestroy(activity)
        idle()
        // After onLeave and onDestroy no inspector panel stays attached.
        assertTrue(buttons(R.string.inspector_pick).isEmpty())

        // Next resume of the screen with the inspector off: the saved layout applies, no panel.
        ViewInspectorSettings.setEnabled(false)
        // A new instance of the same activity class maps to the same key and so to the same saved
        // file.
        val (next, nextLabel) = guestActivity()
        GuestDebugOverlay.onResume(next)
        idle()
        // The saved layout is applied on resume even with the inspector off, and no launcher is
        // shown.
        assertEquals("Bye", nextLabel.text.toString())
        assertTrue(buttons(R.string.inspector_launcher).isEmpty())

        // With the inspector on again, Restore puts the original text back and empties the file.
        ViewInspectorSettings.setEnabled(true)
        GuestDebugOverlay.onResume(next)
        idle()
        buttons(R.string.inspector_launcher).single().performClick()
        idle()
        // Restore asks for confirmation; the positive button carries it out.
        buttons(R.string.inspector_restore).single().performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Hello", nextLabel.text.toString())
        // The file is kept with an empty views object rather than deleted.
        assertEquals(0, JSONObject(file.readText()).getJSONObject("views").length())
        GuestDebugOverlay.onDestroy(next)
    }

    @Test
    fun debugModeOpensThePanelWithoutTheInspector() {
        ViewInspectorSettings.setEnabled(false)
        val (activity, _) = guestActivity()
        val pkg = activity.packageName
        assertTrue(VirtualCore.get().installPackage(javaClass.getResource("/fixtures/inspector-guest.apk")!!.path, 0).isSuccess)
        // Per-package debug mode opens the debug launcher even though the inspector switch is off.
        assertTrue(VPackageManager.get().setDebugOverlayEnabled(pkg, 0, true))
        GuestDebugOverlay.onResume(activity)
        idle()
        buttons(R.string.debug_launcher).single().performClick()
        idle()
        // The unexpected-dialog button records that observation in the package's debug report.
        buttons(R.string.debug_observation_dialog).single().performClick()
        idle()
        assertTrue(VPackageManager.get().getDebugReport(pkg, 0).contains(DebugObservation.UNEXPECTED_DIALOG.label()))
        // Stop turns debug mode off; with the inspector off nothing stays attached.
        buttons(R.string.debug_stop).single().performClick()
        idle()
        // Both the launcher and the Stop button are gone.
        assertTrue(buttons(R.string.debug_launcher).isEmpty() && buttons(R.string.debug_stop).isEmpty())
        GuestDebugOverlay.onDestroy(activity)
    }

    @Test
    fun viewPathsLocateOnlyStableViews() {
        val (activity, label) = guestActivity()
        val content = activity.findViewById<FrameLayout>(android.R.id.content)!!
        val list = label.parent as LinearLayout
        // No id, so its path falls back to indexed steps.
        val plain = TextView(activity).also { list.addView(it) }
        val named = ViewInspectorViewPath.from(content, label)!!
        val indexed = ViewInspectorViewPath.from(content, plain)!!
        assertSame(label, ViewInspectorViewPath.find(content, named))
        assertSame(plain, ViewInspectorViewPath.find(content, indexed))
        // A sibling added or removed breaks indexed steps; a second view of the same name breaks named ones.
        list.addView(TextView(activity).apply { id = android.R.id.text1 })
        // The list now has three children, so the recorded index no longer resolves.
        assertNull(ViewInspectorViewPath.find(content, indexed))
        // Two children now share text1, so the named step is ambiguous and fails.
        assertNull(ViewInspectorViewPath.find(content, named))
        // from refuses to build a path through the ambiguous name as well.
        assertNull(ViewInspectorViewPath.from(content, label))
        // The root itself has no path relative to itself.
        assertNull(ViewInspectorViewPath.from(content, content))
    }

    @Test
    fun editsBackToTheOriginalLeaveNothingToSaveAndBadFilesCanBeRestored() {
        val (activity, label) = guestActivity()
        val content = activity.findViewById<FrameLayout>(android.R.id.content)!!
        // The layout file lives in this directory, so it is created first.
        val dir = VEnvironment.getDataUserPackageDirectory(0, activity.packageName).apply { mkdirs() }
        val layout = ViewInspectorLayout(content, ViewInspectorLayoutFile(File(dir, "layout.json")))
        val read = ViewInspectorProperties.Read<CharSequence> { label.text }
        val write = ViewInspectorProperties.Edit<CharSequence> { label.text = it }
        // Format turns a value into text; edit compares and stores values in this form.
        val format = ViewInspectorProperties.Format<CharSequence> { it.toString() }
        layout.edit(label, "text", read, write, format, "Bye")
        assertTrue(layout.hasPending())
        // Editing back to the original value drops the pending change, so the original is kept
        // from the first edit.
        layout.edit(label, "text", read, write, format, "Hello")
        assertFalse(layout.hasPending())
        // Nothing was ever written to the file, so there is nothing to restore.
        assertFalse(layout.canRestore())
        // Lengths take dp, sp or px; sizes and decimals out of range are refused.
        val metrics = android.util.DisplayMetrics().apply { density = 2f; scaledDensity = 2f }
        // 12 dp at density 2 gives 24 px; the unit may follow a space. "7px" is taken as is.
        assertEquals(24f, ViewInspectorProperties.length("12 dp", metrics, 0f, 100f))
        assertEquals(7f, ViewInspectorProperties.length("7px", metrics, 0f, 100f))
        // Input is trimmed, and wrap_content maps to the platform constant.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ViewInspectorProperties.layoutSize(" wrap_content "))
        // Each must throw IllegalArgumentException: a negative size, NaN as a decimal, and 60dp,
        // which is 120 px, above the maximum of 100.
        for (bad in listOf({ ViewInspectorProperties.layoutSize("-5") }, { ViewInspectorProperties.decimal("NaN", 0f, 1f) },
                { ViewInspectorProperties.length("60dp", metrics, 0f, 100f) })) {
            // The AssertionError is not caught by this handler, so a call that returns normally
            // fails the test.
            try { bad(); throw AssertionError() } catch (expected: IllegalArgumentException) {}
        }
        // A file of another format version fails to load, and Restore may still clear it.
        File(dir, "other.json").writeText("""{"version":2,"views":{}}""")
        val broken = ViewInspectorLayout(content, ViewInspectorLayoutFile(File(dir, "other.json")))
        // A file written in version 2 is not loaded, yet still counts as restorable.
        assertTrue(broken.canRestore())
        broken.restore()
        // Restore rewrote the file in format version 1.
        assertEquals(1, JSONObject(File(dir, "other.json").readText()).getInt("version"))
    }
}
