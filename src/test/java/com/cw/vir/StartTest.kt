/*
 * Starts the app the way the launcher does and checks that, with no engine startup error, the
 * launch intent opens MainActivity, whose catalog shows a zero app count and the empty panel. The
 * printed lines dump the toolbar title, the count, the empty panel and each card's texts into the
 * test output; only the final two assertions decide the outcome.
 */
package com.cw.vir

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start path: ContainerApp starts the engine, the launcher opens MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheCatalog() {
        val app = RuntimeEnvironment.getApplication() as ContainerApp
        assertNull(ContainerApp.startupError)
        // The intent comes from the package manager for the app's own package, so the !! fails the
        // test if no launcher activity is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val binding = activity.binding
        // The count stays empty until the catalog loads on a background thread, so the looper is
        // pumped until it has text.
        waitUntil { binding.appCount.text.isNotEmpty() }
        println("Title: " + binding.toolbar.title)
        println(binding.appCount.text)
        if (binding.emptyPanel.visibility == View.VISIBLE) {
            println("Empty panel: ${binding.emptyTitle.text} / ${binding.emptyDetail.text} [${binding.emptyAdd.text}]")
        }
        for (index in 0 until binding.appList.childCount) {
            val card = binding.appList.getChildAt(index)
            println("Card: " + texts(card).joinToString(" | "))
        }
        assertEquals(app.getString(R.string.app_count_format, 0), binding.appCount.text.toString())
        assertTrue(binding.emptyPanel.visibility == View.VISIBLE)
    }

    /**
     * Flattens the text of every TextView under view, depth first, for the card dump above.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
