/*
 * Callback object that hands each Throwable it receives to the activity's showXposedError.
 */
package com.cw.vir

private class XposedErrorReporter(private val activity: SettingsActivity) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = activity.showXposedError(throwable)
}
