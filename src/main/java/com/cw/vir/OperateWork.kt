/*
 * Runs a suspending job that returns a Result, clears the busy flag and progress bar, then shows
 * the error or passes the value on, and may refresh.
 */
package com.cw.vir

import android.view.View

internal suspend fun <T> MainActivity.operateWork(
    block: suspend () -> Result<T>,
    onSuccess: (T) -> Unit,
    refreshAfter: Boolean = true,
) {
    val result = try {
        block()
    } finally {
        busy = false
        binding.activityProgress.visibility = View.INVISIBLE
    }
    result.exceptionOrNull()?.let { ex -> this.showError(ex) }
        ?: onSuccess(result.getOrThrow())
    // If onSuccess sets busy again, for example by starting more work, refresh is skipped.
    if (refreshAfter && !busy) refresh()
}
