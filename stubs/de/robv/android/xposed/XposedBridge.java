// Stand-in for Xposed's XposedBridge. Method hooking can't run on the JVM, so there is no runtime
// to initialize.
package de.robv.android.xposed;

public final class XposedBridge {
    private XposedBridge() {
    }

    public static void ensureInitialized() {
    }
}
