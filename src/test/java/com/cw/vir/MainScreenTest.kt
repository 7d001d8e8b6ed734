package com.cw.vir

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PermissionInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.elrozo.virtual.client.core.VirtualCore
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the main-screen tests share: the app, fixtures and the user's taps on MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class MainScreenTest {
    protected val app get() = RuntimeEnvironment.getApplication() as ContainerApp

    protected fun fixture(name: String): File = File(app.cacheDir, "$name.apk").apply {
        ContainerApp::class.java.getResourceAsStream("/fixtures/$name.apk")!!.use { input -> outputStream().use { input.copyTo(it) } }
    }

    /** Installs a fixture straight into the engine (the state a user finds). */
    protected fun installed(name: String): String = VirtualCore.get().installPackage(fixture(name).path, 0).packageName

    protected fun openMain(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val shown = mutableListOf<String>()
        messages[activity] = shown
        activity.findViewById<ViewGroup>(android.R.id.content)!!.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                child.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.let { shown += it.text.toString() }
            }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        waitUntil { activity.idle() }
        return activity
    }

    @After
    fun settle() {
        ContainerApp.startupError = null
        // Lets the last snackbar time out, so the next test's messages show at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }

    /** Robolectric defines no platform permissions: the two location ones, dangerous, as the platform has them. */
    protected fun defineLocationPermissions() = listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).forEach {
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply { name = it; packageName = "android"; protectionLevel = PermissionInfo.PROTECTION_DANGEROUS })
    }

    /** The chip named [label] on the card of [name], once the card shows it. */
    protected fun MainActivity.chip(name: String, label: String): View {
        fun find() = cards().firstOrNull { texts(it)[0] == name }?.let { views(it) }?.firstOrNull { it is Chip && it.text.startsWith(label) }
        waitUntil { find() != null }
        return find()!!
    }

    protected fun MainActivity.idle() = !busy && binding.activityProgress.visibility != View.VISIBLE

    protected fun MainActivity.menu(id: Int) {
        binding.toolbar.menu.performIdentifierAction(id, 0)
        waitUntil { true }
    }

    /** Taps row [index] of the open action sheet. */
    protected fun MainActivity.sheetRow(index: Int) {
        waitUntil { supportFragmentManager.findFragmentByTag(ContainerActionSheet.TAG)?.view != null }
        val sheet = supportFragmentManager.findFragmentByTag(ContainerActionSheet.TAG)!!.requireView()
        sheet.findViewById<ViewGroup>(R.id.sheet_actions)!!.getChildAt(index).performClick()
        waitUntil { supportFragmentManager.findFragmentByTag(ContainerActionSheet.TAG) == null }
    }

    /** The alert dialog on screen, once it shows. */
    protected fun latestDialog(): AlertDialog {
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    protected fun dialogText(dialog: Dialog = latestDialog()): String = texts(dialog.window!!.decorView).joinToString("\n")

    /** Presses a button of the latest dialog and waits until the operation it starts ends. */
    protected fun MainActivity.press(button: Int = DialogInterface.BUTTON_POSITIVE, wait: Boolean = true) {
        latestDialog().getButton(button).performClick()
        waitUntil { !wait || idle() }
    }

    /** Answers the open file picker with [file] served from a content: URI (null: cancelled). */
    protected fun MainActivity.pick(file: File?) {
        waitUntil { shadowOf(this).peekNextStartedActivityForResult() != null }
        val request = shadowOf(this).nextStartedActivityForResult.intent
        if (file == null) {
            shadowOf(this).receiveResult(request, Activity.RESULT_CANCELED, null)
        } else {
            val uri = Uri.parse("content://org.example.files/${file.name}")
            shadowOf(app.contentResolver).registerInputStream(uri, file.inputStream())
            shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitUntil { idle() }
    }

    /** The import sheet's "local" row, its confirmation and the picker answered with [file]. */
    protected fun MainActivity.importFile(file: File?) {
        menu(R.id.menu_add)
        sheetRow(0)
        press(wait = false)
        pick(file)
    }

    private val messages = mutableMapOf<MainActivity, List<String>>()

    /** Every snackbar message the screen has shown, in order. */
    protected fun MainActivity.messages(): List<String> = messages.getValue(this)

    /** The cards on screen, once the list shows as many as the count above it names. */
    protected fun MainActivity.cards(): List<View> {
        val list = binding.appList
        waitUntil { idle() && !list.isLayoutRequested && list.childCount == binding.appCount.text.filter(Char::isDigit).toString().toInt() }
        return (0 until binding.appList.childCount).map { binding.appList.getChildAt(it) }
    }

    protected fun MainActivity.card(name: String): View = cards().first { it.findViewById<TextView>(R.id.app_name)!!.text == name }

    protected fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    protected fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
