package com.cw.vir

import android.view.View
import android.widget.LinearLayout
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.xposed.XposedModules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Xposed module registry screen, opened from Settings. */
@RunWith(RobolectricTestRunner::class)
class XposedManagerTest {
    private val core = VirtualCore.get()
    private lateinit var activity: XposedManagerActivity
    private val loading get() = activity.requireViewById<View>(R.id.module_loading)
    private val modules get() = activity.requireViewById<LinearLayout>(R.id.modules)

    /** An operation disables the loading switch; the reload after it enables it again. */
    private fun settle() = waitUntil { loading.isEnabled }

    /** Taps the module's row and picks one of its actions: open, enable/disable, scope, remove. */
    private fun action(index: Int) {
        modules.getChildAt(0).performClick()
        latestDialog().clickItem(index)
    }

    @Test
    fun importScopeEnableOpenLoadingSwitchAndRemove() {
        startXposedTarget()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        waitUntil { settings.binding.manageRegistry.isEnabled }
        settings.binding.manageRegistry.performClick()
        val intent = shadowOf(settings).nextStartedActivity
        activity = Robolectric.buildActivity(XposedManagerActivity::class.java, intent).setup().get()

        activity.requireViewById<View>(R.id.import_module).performClick()
        latestDialog().press()
        answerPicker(activity, "xposed-module")
        waitUntil { modules.childCount == 1 && loading.isEnabled }
        assertTrue(core.isAppInstalled(XPOSED_MODULE))

        // Enabling with an empty scope asks for the scope first; the module stays off until enabled.
        action(1)
        assertEquals(activity.getString(R.string.xposed_enable_empty), ShadowToast.getTextOfLatestToast())
        // The choice is every installed package, sorted: the sample app, then the module itself.
        waitUntil { latestDialog().listView.count == 2 }
        latestDialog().run { clickItem(0); press() }
        settle()
        assertEquals(false to setOf(XPOSED_TARGET), XposedModules.list().single().let { it.enabled to it.scope })
        action(1)
        settle()
        assertTrue(XposedModules.list().single().enabled)
        assertFalse(core.isAppRunning(XPOSED_TARGET, 0))

        action(0)
        settle()
        assertTrue(core.isAppRunning(XPOSED_MODULE, 0))

        loading.performClick()
        settle()
        assertFalse(core.isXposedEnabled || core.isAppRunning(XPOSED_MODULE, 0))

        action(3)
        latestDialog().press()
        settle()
        assertTrue(XposedModules.list().isEmpty())
        assertEquals(0, modules.childCount)
    }
}
