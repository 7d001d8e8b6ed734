// Stand-in for the container engine's NativeEngine. The real one redirects file paths inside a
// guest process; the stand-in runs no guest code, so there is no file access to redirect.
package com.elrozo.virtual.client;

public final class NativeEngine {
    private NativeEngine() {
    }

    public static void redirectDirectory(String origPath, String newPath) {
    }
}
