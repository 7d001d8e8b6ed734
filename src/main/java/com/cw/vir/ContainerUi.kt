/*
 * Extension helpers for activities, views and contexts that set up back toolbars and chips, show
 * toasts, snackbars and dialogs, and format container errors, instance labels and versions.
 * showError builds its dialog text through containerErrorMessage, which maps a ContainerException
 * code to a string resource and adds the exception's own message. showBatch picks a snackbar or a
 * dialog depending on whether any item failed. The helpers keep no shared state and act only on
 * their receiver and arguments.
 */
package com.cw.vir

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

// region: General activity and view extensions

fun AppCompatActivity.setBackToolbar(toolbar: MaterialToolbar) {
    toolbar.setNavigationIcon(R.drawable.ic_back)
    toolbar.setNavigationContentDescription(R.string.nav_back)
    // Going through the dispatcher lets any registered back callbacks run before the default
    // finish.
    toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
}

fun Context.actionChip(label: CharSequence): Chip {
    // With a null parent the XML root's layout params are not applied, so the caller must add the
    // chip to a container.
    val chip = LayoutInflater.from(this).inflate(R.layout.item_instance_chip, null) as Chip
    chip.text = label
    chip.isClickable = true
    chip.isFocusable = true
    return chip
}

fun Context.notifyUser(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun View.showMessage(message: String) {
    Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
}

fun AppCompatActivity.showError(error: Throwable) {
    // Showing a dialog on a finishing or destroyed window can fail, so the error is dropped in
    // that case.
    if (isDestroyed || isFinishing) return
    MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.error_title))
        .setMessage(containerErrorMessage(error))
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

fun Context.containerErrorMessage(error: Throwable): String {
    // Any error that is not a ContainerException has a null code and gets the same generic string
    // as OPERATION_FAILED.
    val fallback = when ((error as? ContainerException)?.code) {
        ContainerError.INVALID_ARGUMENT -> getString(R.string.error_invalid_argument)
        ContainerError.NOT_FOUND -> getString(R.string.error_not_found)
        ContainerError.ENGINE_UNAVAILABLE -> getString(R.string.error_engine)
        ContainerError.ACCESS_DENIED -> getString(R.string.error_access_denied)
        ContainerError.IO -> getString(R.string.error_io)
        ContainerError.UNSUPPORTED -> getString(R.string.error_unsupported)
        ContainerError.PICKER_UNAVAILABLE -> getString(R.string.error_picker)
        ContainerError.INSTALL_FAILED -> getString(R.string.error_install)
        ContainerError.OPERATION_FAILED, null -> getString(R.string.error_operation)
    }
    // For example, an IO error with the message "disk full" gives the IO string, a blank line,
    // then "disk full". A null or blank message leaves only the mapped string.
    return listOfNotNull(fallback, error.localizedMessage?.takeIf { it.isNotBlank() })
        .joinToString("\n\n")
}

fun Context.confirmAction(
    title: String,
    detail: String,
    action: String,
    confirmed: () -> Unit
) {
    // confirmed runs only from the positive button. Cancelling or dismissing does nothing.
    MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setMessage(detail)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(action) { _, _ -> confirmed() }
        .show()
}

fun AppCompatActivity.showBatch(
    anchor: View,
    label: String,
    succeeded: Int,
    failures: Map<String, String>
) {
    // With no failures a snackbar is enough. Otherwise a dialog lists one block per failing item.
    if (failures.isEmpty()) {
        anchor.showMessage(getString(R.string.operation_batch_done, label, succeeded))
        return
    }
    // The title carries both the success count and failures.size. Blocks follow the map's
    // iteration order.
    MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.operation_batch_partial, label, succeeded, failures.size))
        .setMessage(
            failures.entries.joinToString("\n\n") { (item, error) ->
                getString(R.string.format_title_body, item, error)
            }
        )
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

// endregion

// region: Container presentation helpers

fun Context.instanceLabel(info: AppInstanceInfo, primary: AppInstanceInfo): String = getString(
    if (info.userId == primary.userId) R.string.primary_instance_format
    else R.string.clone_instance_format,
    info.userId
)

/**
 * A null versionName shows unknown_value, while versionCode is always shown.
 */
fun Context.versionLabel(version: AppVersion): String = getString(
    R.string.version_format,
    version.versionName ?: getString(R.string.unknown_value),
    version.versionCode
)

/**
 * The mutated copy lets tint or alpha changes leave other users of the shared state untouched.
 * Without a constant state the same instance comes back, so changes then affect the original.
 */
fun Drawable.copyFor(view: View): Drawable = constantState?.newDrawable(view.resources)?.mutate() ?: this

// endregion
