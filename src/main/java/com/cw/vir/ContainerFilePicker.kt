/*
 * Opens a system file chooser from a ComponentActivity and returns the chosen Uri, either through
 * a suspending pick call or through the onResult callback after launch. One activity-result
 * registration, keyed by the caller's key, feeds every result into deliver. The inFlight flag
 * allows only one open picker. It is saved in the activity's saved state, so a result that arrives
 * after recreation still reaches the callback. All state is changed on the main thread, because
 * pick switches to Dispatchers.Main.immediate and the result and lifecycle callbacks run there.
 */
package com.cw.vir

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

class ContainerFilePicker internal constructor(
    activity: ComponentActivity,
    key: String,
    private val onResult: (Uri?) -> Unit,
) {
    private val context = activity.applicationContext
    private val lifecycle = activity.lifecycle
    private val stateKey = "com.cw.vir.document:$key"
    private val launcher: ActivityResultLauncher<Intent>
    private var pending: CancellableContinuation<Uri?>? = null
    /**
     * True only when a saved state for this key recorded an open picker. That is the case after
     * the activity was recreated while the chooser was showing.
     */
    private var inFlight = activity.savedStateRegistry.consumeRestoredStateForKey(stateKey)?.getBoolean("pending") == true
    /**
     * After a restore, no continuation survives, so a pending result is routed to onResult
     * instead.
     */
    private var deliverToCallback = inFlight

    init {
        launcher = activity.activityResultRegistry.register(
            stateKey,
            activity,
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            deliver(result.data?.data.takeIf { result.resultCode == Activity.RESULT_OK })
        }
        activity.savedStateRegistry.registerSavedStateProvider(stateKey) { Bundle().apply { putBoolean("pending", inFlight) } }
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Cancels a suspended pick, so the caller gets a CancellationException instead of
                // hanging.
                pending?.cancel()
                pending = null
            }
        })
    }

    fun launch(filter: ContainerFileFilter = ContainerFileFilter.INSTALL_PACKAGE) = begin(filter, callback = true)

    suspend fun pick(filter: ContainerFileFilter = ContainerFileFilter.INSTALL_PACKAGE): Uri? = withContext(Dispatchers.Main.immediate) {
        // Holds this call's continuation, so that the finally block clears pending only if it
        // still points here.
        var token: CancellableContinuation<Uri?>? = null
        try {
            suspendCancellableCoroutine { continuation ->
                token = continuation
                try {
                    // Checked before pending is set, so a second pick while one is open fails
                    // without replacing the first continuation.
                    checkReady()
                    if (continuation.isActive) {
                        pending = continuation
                        begin(filter, callback = false)
                    }
                } catch (error: Exception) {
                    continuation.resumeWithException(error)
                }
            }
        } finally {
            // Covers cancellation and launch failure, where deliver never ran to clear pending. A
            // result that arrives after cancellation is then dropped, since deliverToCallback is
            // false.
            if (pending === token) pending = null
        }
    }

    private fun checkReady() {
        check(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { context.getString(R.string.picker_activity_not_started) }
        check(!inFlight) { context.getString(R.string.picker_already_open) }
    }

    /**
     * Sets the flags before launching and resets them if the launch throws. Only
     * ActivityNotFoundException is mapped to PICKER_UNAVAILABLE; other errors are rethrown as they
     * are.
     */
    private fun begin(filter: ContainerFileFilter, callback: Boolean) {
        checkReady()
        inFlight = true
        deliverToCallback = callback
        try {
            launcher.launch(createContainerPickerIntent(context, filter))
        } catch (error: Exception) {
            inFlight = false
            deliverToCallback = false
            if (error is ActivityNotFoundException) containerError(ContainerError.PICKER_UNAVAILABLE, context.getString(R.string.error_picker), error) else throw error
        }
    }

    private fun deliver(uri: Uri?) {
        // Ignores results when nothing is open.
        if (!inFlight) return
        inFlight = false
        val continuation = pending
        pending = null
        val notifyCallback = deliverToCallback
        deliverToCallback = false
        // A waiting continuation takes priority. Otherwise the callback fires only for
        // launch-started or restored requests.
        when {
            continuation != null -> continuation.resume(uri)
            notifyCallback -> onResult(uri)
        }
    }
}

private const val EXTRA_SHOW_ADVANCED = "android.content.extra.SHOW_ADVANCED"

private fun createContainerPickerIntentOpenable(action: String) = Intent(action)
    .setType("*/*")
    .addCategory(Intent.CATEGORY_OPENABLE)
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    .putExtra(EXTRA_SHOW_ADVANCED, true)

/**
 * Offers ACTION_GET_CONTENT in a chooser and adds ACTION_OPEN_DOCUMENT as an extra labeled entry.
 * Both accept any MIME type, so the filter changes only the title.
 */
fun createContainerPickerIntent(context: Context, filter: ContainerFileFilter): Intent {
    val openDocument = LabeledIntent(createContainerPickerIntentOpenable(Intent.ACTION_OPEN_DOCUMENT), context.packageName, R.string.picker_system_browser, 0)
    val title = context.getText(if (filter == ContainerFileFilter.APK) R.string.picker_choose_apk else R.string.picker_choose_file)
    return Intent.createChooser(createContainerPickerIntentOpenable(Intent.ACTION_GET_CONTENT), title).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(openDocument))
}

fun ComponentActivity.registerContainerFilePicker(key: String, onResult: (Uri?) -> Unit = {}): ContainerFilePicker = ContainerFilePicker(this, key, onResult)
