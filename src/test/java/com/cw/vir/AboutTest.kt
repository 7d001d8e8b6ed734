/*
 * Robolectric tests of the About screen, each run on a fresh AboutActivity built once per test
 * instance. They check the version line, that the author row is not clickable and that each chosen
 * licence entry opens a dialog with its title and full text. Row clicks open the contact and
 * donate sheets, found by tag after the main looper idles. Links and mail open only when the
 * package manager resolves the intent; otherwise the value goes to the clipboard and a toast gives
 * the reason, which the tests read back.
 */
package com.cw.vir

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The About screen. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    /**
     * JUnit makes a new instance per test, so these fields are created again each time and no
     * clipboard content or activity carries over.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    private val rows = activity.findViewById<LinearLayout>(R.id.about_rows)!!

    /**
     * Walks the view tree depth first and keeps every TextView's text, empty strings included, so
     * the lists compared below must match exactly in order and length.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The click only schedules the sheet's fragment transaction; idling the main looper commits
     * it, so findFragmentByTag can return the sheet.
     */
    private fun openSheet(row: Int): LinearLayout {
        rows.getChildAt(row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag(AboutSupportSheet.TAG) as AboutSupportSheet
        return sheet.requireView().findViewById<LinearLayout>(R.id.support_rows)!!
    }

    /**
     * Registers a handler activity for exactly this intent, so resolving it succeeds and the
     * screen takes its open path instead of copying.
     */
    private fun resolvable(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(
        intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.handler"; name = "Handler" } },
    )

    /**
     * Null when nothing has been copied yet, which is how the tests tell an opened link from a
     * copied one.
     */
    private fun clip() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun aboutShowsVersionAuthorAndEachLicenceText() {
        // The expected version name and code, formatted with the same string resource the screen
        // uses.
        assertEquals(app.getString(R.string.about_version, "1.0", 1L), activity.findViewById<TextView>(R.id.app_version)!!.text.toString())
        val author = rows.getChildAt(0)
        assertEquals(listOf(app.getString(R.string.about_author), app.getString(R.string.about_author_name)), texts(author))
        assertFalse(author.isClickable)

        // Row 1 opens a list dialog with one item per entry of AboutConfig.licenses.
        rows.getChildAt(1).performClick()
        val list = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(AboutConfig.licenses.size, list.listView.adapter.count)
        // A raw resource (Kotlin, Apache) and an asset (Pine, Anti 996).
        for ((index, file) in listOf(0 to "res/raw/license_apache_2_0.txt", 10 to "assets/licenses/Anti-996-LICENSE.txt")) {
            // Index 0 is read from a raw resource and index 10 from an asset, so both loading
            // paths are covered.
            list.listView.performItemClick(null, index, 0)
            // The licence dialog opens asynchronously; waiting until the latest dialog is no
            // longer the list avoids reading the list itself.
            waitUntil { ShadowDialog.getLatestDialog() !== list }
            val shown = ShadowDialog.getLatestDialog() as AlertDialog
            val license = AboutConfig.licenses[index]
            val shownTexts = texts(shown.window!!.decorView)
            assertTrue(app.getString(R.string.format_label_detail, app.getString(license.component), app.getString(license.name)) in shownTexts)
            // The relative path resolves against the test's working directory, so the tests must
            // run from the module folder.
            assertTrue(File("src/main/$file").readText() in shownTexts)
            shown.dismiss()
            // Dismissing the licence and showing the list again lets the next loop step click in
            // the same list.
            list.show()
        }
    }

    @Test
    fun contactSheetOpensLinksAndMailOrCopiesThem() {
        // With this set, starting an activity that nothing resolves fails, which drives the copy
        // fallback checked below.
        shadowOf(app).checkActivities(true)
        val rows = openSheet(2)
        val repo = app.getString(R.string.about_project_url)
        resolvable(Intent(Intent.ACTION_VIEW, Uri.parse(repo)))
        rows.getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        // Pairs compare action and data in one assertion.
        assertEquals(Intent.ACTION_VIEW to Uri.parse(repo), opened.action to opened.data)
        assertNull(clip())

        // Nothing opens the chat link or mail: both are copied, with the reason.
        rows.getChildAt(1).performClick()
        assertEquals(app.getString(R.string.about_chat_url), clip())
        assertEquals(app.getString(R.string.about_no_link_app), ShadowToast.getTextOfLatestToast())
        val email = app.getString(R.string.about_author_email)
        rows.getChildAt(3).performClick()
        assertEquals(email, clip())
        assertEquals(app.getString(R.string.about_no_mail_app), ShadowToast.getTextOfLatestToast())

        // Once a mailto handler exists, the same row sends a SENDTO intent instead of copying.
        resolvable(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)))
        rows.getChildAt(3).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to Uri.fromParts("mailto", email, null), mail.action to mail.data)

        // Row 5 has no open path: it always copies, with the generic copy toast.
        rows.getChildAt(5).performClick()
        assertEquals(app.getString(R.string.about_author_wechat), clip())
        assertEquals(app.getString(R.string.common_copy_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun donateSheetWithABlankWalletIsDimmedAndInert() {
        val rows = openSheet(3)
        val wallet = rows.getChildAt(0)
        // A blank wallet shows the unconfigured label in place of an address.
        assertEquals(listOf(app.getString(R.string.about_copy_wallet), app.getString(R.string.about_unconfigured)), texts(wallet))
        assertFalse(wallet.isEnabled)
        // The row is disabled and drawn at 0.64 alpha; the click below must leave the clipboard
        // empty.
        assertEquals(0.64f, wallet.alpha)
        wallet.performClick()
        assertNull(clip())
    }
}
