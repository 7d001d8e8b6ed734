package com.cw.vir

private suspend inline fun <T> SettingsActivity.operate(
    crossinline action: suspend () -> Result<T>,
    crossinline onSuccess: (T) -> Unit,
    crossinline onFailure: (Throwable) -> Unit,
) {
    // Controls are re-enabled even when the work itself throws; the exception is then rethrown.
    val result = try {
        action()
    } finally {
        busy = false
        updateControls()
    }
    // Callbacks run with controls already re-enabled; refresh is skipped when the action throws.
    result.onSuccess(onSuccess).onFailure(onFailure)
    refresh()
}
