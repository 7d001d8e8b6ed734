package com.cw.vir

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, its clock moving on (list animations end), until [done] holds: the app's
 * work runs on background threads.
 */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
