/*
 * Shows an alert that sums up an import: the installed and failed counts, plus a protection notice
 * when one is detected for the package.
 */
package com.cw.vir

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal suspend fun MainActivity.showImportSummary(
    pkg: String?,
    result: ContainerImportApi.PackageImportResult,
    title: String,
) {
    // A null pkg and a failed detection both give null here, so the dialog then shows only the
    // counts.
    val protection = pkg?.let { p -> container.detectProtection(p).getOrNull() }
    val message = listOfNotNull(
        getString(R.string.home_import_counts, result.installedCount, result.failedCount),
        protection?.let { getString(R.string.home_import_protected, pkg, it) },
    ).joinToString("\n\n")
    MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
