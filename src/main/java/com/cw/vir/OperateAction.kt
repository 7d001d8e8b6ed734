package com.cw.vir

import android.view.View

internal suspend fun MainActivity.operate(
    block: suspend () -> Result<Any?>,
    onSuccess: (Any?) -> Unit,
    redraw: Boolean = true,
) {
    // The busy flag and progress bar are reset even if block throws.
    val result = try {
        block()
    } finally {
        busy = false
        binding.activityProgress.visibility = View.INVISIBLE
    }
    result.exceptionOrNull()?.let { ex -> this.showError(ex) }
        ?: onSuccess(result.getOrNull())
    // Refresh is skipped if onSuccess set busy again, for example by starting another operation.
    if (redraw && !busy) refresh()
}
