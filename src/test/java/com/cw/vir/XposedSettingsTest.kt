/*
 * Drives the Xposed section of Settings: importing a module through the picker, enabling it
 * through the scope editor, opening it, the loading switch, clearing the scope, and removal. After
 * each action settle waits until the activity is not busy, its progress bar is hidden and the
 * import button is enabled again, which the tests take as the end of the operation and of the
 * reload of the module rows. row binds the first module row, the only one these tests create.
 */
package com.cw.vir

import androidx.core.view.isInvisible
import com.cw.vir.databinding.ItemXposedModuleBinding
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.xposed.XposedModules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Xposed part of Settings. */
@RunWith(RobolectricTestRunner::class)
class XposedSettingsTest {
    private val core = VirtualCore.get()
    private lateinit var activity: SettingsActivity

    private fun open() {
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settle()
    }

    /** Waits until the running operation and the reload after it are done. */
    private fun settle() = waitUntil {
        !activity.busy && activity.binding.screenProgress.isInvisible && activity.binding.importModule.isEnabled
    }

    private fun row() = ItemXposedModuleBinding.bind(activity.binding.moduleRows.getChildAt(0))

    @Test
    fun importThenEnableThroughTheScopeEditorAndOpen() {
        startXposedTarget()
        open()
        activity.binding.importModule.performClick()
        // The first dialog is confirmed before the file picker is answered with the fixture.
        latestDialog().press()
        answerPicker(activity, "xposed-module")
        settle()
        val imported = XposedModules.list().single()
        // A fresh import is installed but stays disabled with an empty scope.
        assertEquals(XPOSED_MODULE to false, imported.packageName to imported.enabled)
        assertTrue(imported.scope.isEmpty() && core.isAppInstalled(XPOSED_MODULE))
        assertEquals(1, activity.binding.moduleRows.childCount)

        // Enabling with an empty scope opens the scope editor; it offers the normal app only.
        row().moduleEnabled.performClick()
        val scope = latestDialog()
        assertEquals(1, scope.listView.count)
        scope.clickItem(0)
        scope.press()
        settle()
        val enabled = XposedModules.list().single()
        assertEquals(true to setOf(XPOSED_TARGET), enabled.enabled to enabled.scope)
        // The target is not running after the module is enabled.
        assertFalse(core.isAppRunning(XPOSED_TARGET, 0))

        // The module has no launcher activity: "open" starts its module settings activity.
        row().openModule.performClick()
        settle()
        assertTrue(core.isAppRunning(XPOSED_MODULE, 0))
    }

    @Test
    fun loadingSwitchClearingTheScopeAndRemoval() {
        startXposedTarget()
        XposedModules.importApk(xposedFixture("xposed-module").inputStream())
        XposedModules.configure(XPOSED_MODULE, true, setOf(XPOSED_TARGET))
        open()
        // Turning the loading switch off disables Xposed in core and leaves the target stopped.
        activity.binding.xposedSwitch.performClick()
        settle()
        assertFalse(core.isXposedEnabled || core.isAppRunning(XPOSED_TARGET, 0))

        // Saving an empty scope of the enabled module is confirmed and turns it off.
        startXposedTarget()
        row().editScope.performClick()
        // Clicking the only checked item unchecks it and saving brings up a confirmation, which
        // the next press accepts.
        latestDialog().run { clickItem(0); press() }
        latestDialog().press()
        settle()
        val cleared = XposedModules.list().single()
        assertEquals(false to emptySet<String>(), cleared.enabled to cleared.scope)
        assertFalse(core.isAppRunning(XPOSED_TARGET, 0))

        // Removal uninstalls the module package as well and drops its row from the list.
        row().removeModule.performClick()
        latestDialog().press()
        settle()
        assertTrue(XposedModules.list().isEmpty())
        assertFalse(core.isAppInstalled(XPOSED_MODULE))
        assertEquals(0, activity.binding.moduleRows.childCount)
    }
}
