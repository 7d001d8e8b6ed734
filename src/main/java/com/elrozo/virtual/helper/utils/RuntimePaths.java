package com.elrozo.virtual.helper.utils;

import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.io.File;

public final class RuntimePaths {
    private RuntimePaths() {
    }

    /**
     * Resolves a path through the kernel's view of an open descriptor, falling back
     * to the canonical path, or the given path if that fails too.
     */
    public static String resolve(String path) {
        if (path == null) {
            return null;
        }
        // The kernel's link for the open descriptor gives the path after symlinks are followed.
        // Results that are not absolute or that end in " (deleted)" are rejected.
        try (ParcelFileDescriptor file = ParcelFileDescriptor.open(new File(path),
                ParcelFileDescriptor.MODE_READ_ONLY)) {
            String actual = Os.readlink("/proc/self/fd/" + file.getFd());
            if (actual.startsWith("/") && !actual.endsWith(" (deleted)")) {
                return actual;
            }
        } catch (Exception ignored) {
            // Fall back to the canonical path below.
        }
        try {
            return new File(path).getCanonicalPath();
        } catch (Exception ignored) {
            return path;
        }
    }

    /**
     * Returns a new array, and null elements stay null.
     */
    public static String[] resolve(String[] paths) {
        if (paths == null) {
            return null;
        }
        String[] resolved = paths.clone();
        for (int i = 0; i < resolved.length; i++) {
            resolved[i] = resolve(resolved[i]);
        }
        return resolved;
    }
}
