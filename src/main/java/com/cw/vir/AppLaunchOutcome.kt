/*
 * Two-valued result of an app launch attempt: opened or failed.
 */
package com.cw.vir

enum class AppLaunchOutcome {
    OPENED,
    FAILED
}
