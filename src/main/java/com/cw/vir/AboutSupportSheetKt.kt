@file:JvmName("AboutSupportSheetKt")

package com.cw.vir

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

fun Context.openExternal(url: String) {
    // A blank URL is ignored. If no app can open the link, or the launch is refused, the URL is
    // copied instead.
    if (url.isBlank()) return
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        copyAboutValue(
            getString(R.string.about_link),
            url,
            getString(R.string.about_no_link_app)
        )
    } catch (_: SecurityException) {
        copyAboutValue(
            getString(R.string.about_link),
            url,
            getString(R.string.about_link_unavailable)
        )
    }
}

/**
 * label describes the clipboard entry, and message defaults to the generic copy confirmation.
 */
fun Context.copyAboutValue(label: String, value: String, message: String = getString(R.string.common_copy_done)) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
    notifyUser(message)
}
