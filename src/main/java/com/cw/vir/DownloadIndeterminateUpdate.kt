/*
 * Switches the download display to an indeterminate install state for one label and clears the
 * percentage text.
 */
package com.cw.vir

private class DownloadIndeterminateUpdate(
    private val activity: SettingsActivity,
    private val label: String,
) {
    fun update() {
        activity.binding.downloadStatus.text = activity.getString(R.string.microg_progress_install, label)
        activity.binding.downloadPercent.text = ""
        activity.makeDownloadIndeterminate()
    }
}
