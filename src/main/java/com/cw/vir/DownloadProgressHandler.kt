/*
 * Shows download progress on the main thread, as a percentage bar when the total is known and
 * otherwise as the received size.
 */
package com.cw.vir

import android.text.format.Formatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class DownloadProgressHandler(
    private val activity: SettingsActivity,
) {
    suspend operator fun invoke(received: Long, total: Long?) {
        withContext(Dispatchers.Main.immediate) {
            if (total == null) {
                activity.binding.downloadPercent.text = Formatter.formatFileSize(activity, received)
                return@withContext
            }
            // For example, 512 of 2048 bytes gives 25, and counts past the total clamp to 100.
            val percent = ((received * 100L) / total).coerceIn(0L, 100L).toInt()
            activity.binding.downloadProgress.setProgressCompat(percent, true)
            activity.binding.downloadPercent.text = activity.getString(R.string.format_percent, percent)
        }
    }
}
