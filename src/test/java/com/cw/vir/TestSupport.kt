package com.cw.vir

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: the app's work runs on background threads. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
