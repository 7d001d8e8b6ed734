/*
 * Wraps showError as a Throwable callback that can serve as a failure handler.
 */
package com.cw.vir

import androidx.appcompat.app.AppCompatActivity

private class ShowErrorAction(
    private val activity: AppCompatActivity,
) : (Throwable) -> Unit {
    override fun invoke(value: Throwable) {
        activity.showError(value)
    }
}
