/*
 * Adapts showXposedError on the settings activity into a Throwable callback.
 */
package com.cw.vir

private class ShowXposedErrorAction(
    private val activity: SettingsActivity,
) : (Throwable) -> Unit {
    override fun invoke(value: Throwable) {
        activity.showXposedError(value)
    }
}
