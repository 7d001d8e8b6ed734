@file:JvmName("ContainerFilePickerKt")

package com.cw.vir

import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.Parcelable
import androidx.activity.ComponentActivity

/**
 * Written as a string because it has no public constant.
 */
private const val EXTRA_SHOW_ADVANCED = "android.content.extra.SHOW_ADVANCED"

/**
 * Accepts any openable file type. The filter never narrows the MIME type.
 */
private fun createContainerPickerIntentOpenable(action: String) = Intent(action)
    .setType("*/*")
    .addCategory(Intent.CATEGORY_OPENABLE)
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    .putExtra(EXTRA_SHOW_ADVANCED, true)

fun createContainerPickerIntent(context: Context, filter: ContainerFileFilter): Intent {
    // Adds ACTION_OPEN_DOCUMENT as an extra chooser entry, labelled picker_system_browser, beside
    // the GET_CONTENT handlers.
    val openDocument = LabeledIntent(createContainerPickerIntentOpenable(Intent.ACTION_OPEN_DOCUMENT), context.packageName, R.string.picker_system_browser, 0)
    val title = context.getText(if (filter == ContainerFileFilter.APK) R.string.picker_choose_apk else R.string.picker_choose_file)
    return Intent.createChooser(createContainerPickerIntentOpenable(Intent.ACTION_GET_CONTENT), title).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(openDocument))
}

fun ComponentActivity.registerContainerFilePicker(key: String, onResult: (Uri?) -> Unit = {}): ContainerFilePicker = ContainerFilePicker(this, key, onResult)
