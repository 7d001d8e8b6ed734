/*
 * Returns a snapshot of the window root views in the process. From Android 10 it asks
 * WindowInspector. On older releases it reads the mViews list of WindowManagerGlobal by
 * reflection, caches the reflective handles in static fields and copies the list while holding the
 * object's mLock. Any failure there is logged once and makes every later call return an empty list
 * without trying again.
 */
package com.elrozo.virtual.client.debug;

import android.os.Build;
import android.view.View;
import android.view.inspector.WindowInspector;

import com.elrozo.virtual.helper.utils.VLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists all window root views in the current process.
 */
final class GuestWindowRoots {
    /**
     * Filled on first legacy use and reused by later calls.
     */
    private static Object legacyManager;
    private static Field legacyViews;
    private static Field legacyLock;
    /**
     * Sticky: set after the first failure and never cleared.
     */
    private static boolean legacyUnavailable;

    private GuestWindowRoots() {}

    static List<View> list() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Api29.list();
        }
        if (legacyUnavailable) return Collections.emptyList();
        try {
            if (legacyManager == null) {
                // Before Android 10 the window roots are only reachable through reflection.
                Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
                Method getInstance = globalClass.getDeclaredMethod("getInstance");
                getInstance.setAccessible(true);
                legacyManager = getInstance.invoke(null);
                legacyViews = globalClass.getDeclaredField("mViews");
                legacyViews.setAccessible(true);
                legacyLock = globalClass.getDeclaredField("mLock");
                legacyLock.setAccessible(true);
            }
            // Copies while holding the global's own lock, so callers get a separate list they can
            // walk without that lock.
            synchronized (legacyLock.get(legacyManager)) {
                @SuppressWarnings("unchecked")
                List<View> roots = (List<View>) legacyViews.get(legacyManager);
                return new ArrayList<>(roots);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            legacyUnavailable = true;
            VLog.w("GuestFloatingWindow", "Could not enumerate guest windows", e);
            return Collections.emptyList();
        }
    }

    /** Keeps the Android 10 API reference in its own class. */
    private static final class Api29 {
        static List<View> list() {
            return WindowInspector.getGlobalWindowViews();
        }
    }
}
